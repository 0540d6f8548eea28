/*
 * Drives the home screen through Robolectric against stub services, one scenario per test: sign in
 * and out, a wrong password, a bad server address, unpaid and paid access, devices, invitations
 * and the speed test. The scenarios share a few helpers. `tab`, `tap` and `type` act on the live
 * view tree found through `ScreenTest`. `dialog` and `answer` read or fill the newest alert
 * dialog. `signIn`, `paidAccount` and `connectConsented` build an account or a connection from
 * those steps. Each test gets a fresh application from `Host.start()` and a new `HomeActivity`.
 */
package ru.norvatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import stubs.AccountServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Application app;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        // `setup()` takes the activity through create, start and resume, so its views exist before
        // any helper searches them.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private View root() {
        return home.getWindow().getDecorView();
    }

    void tab(String name) {
        // Tabs are matched by content description in the form "<name>, вкладка", not by visible
        // text.
        ScreenTest.findDescribed(root(), name + ", вкладка").performClick();
    }

    /** Taps the button once it shows, and waits for the screen to settle. */
    void tap(String label) throws Exception {
        // The button may appear only after background work, so this polls for up to 10 s and fails
        // with the label as its message if it never shows.
        assertTrue(label, Host.await(10000, () -> ScreenTest.find(root(), Button.class, label) != null));
        ScreenTest.find(root(), Button.class, label).performClick();
        // Idling the main looper runs the click's posted work before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(String hint, String value) {
        ScreenTest.findHinted(root(), hint).setText(value);
    }

    /**
     * The wait is only up to 10 s. `find` matches on a substring, so a partial text such as
     * "Осталось: " is enough.
     */
    boolean shows(String text) throws Exception {
        return Host.await(10000, () -> ScreenTest.find(root(), TextView.class, text) != null);
    }

    String dialog() throws Exception {
        // `getLatestDialog` can still return a dialog that was already dismissed. Requiring
        // `isShowing()` makes each call wait for a dialog that is open now.
        assertTrue(Host.await(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = String.valueOf(((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(d)).getMessage());
        // Dismissing here lets the next `dialog()` or `answer()` tell the old dialog from a new
        // one.
        d.dismiss();
        return message;
    }

    void answer(String value) throws Exception {
        assertTrue(Host.await(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(d)).getView()).setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * `register` picks between "Создать аккаунт" and "Войти". The method returns only once a
     * session is stored and the home screen shows the power button. That second check confirms the
     * screen changed after sign-in, not just the stored state.
     */
    String signIn(boolean register, String email) throws Exception {
        tab("Аккаунт");
        type("Почта", email);
        type("Пароль", "secret-password");
        tap(register ? "Создать аккаунт" : "Войти");
        assertTrue(Host.await(10000, () -> new AccountApi(app).session() != null
                && ScreenTest.findDescribed(root(), "Включить или выключить VPN") != null));
        return email;
    }

    /**
     * It registers a fresh address and marks it paid on the stub server for plan "one". The value
     * 1 is passed as the stub requires. `refresh()` then pulls that state into the app's session,
     * because the activation alone happens only on the server side.
     */
    String paidAccount() throws Exception {
        String email = signIn(true, AccountTest.email());
        AccountServer.activate(email, "one", 1);
        new AccountApi(app).refresh();
        return email;
    }

    void connectConsented() throws Exception {
        // A null prepare result is how `VpnService.prepare` reports that VPN consent is already
        // granted, so the click below starts the VPN without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        tab("Главная");
        ScreenTest.findDescribed(root(), "Включить или выключить VPN").performClick();
    }

    @Test
    public void signInAndOut() throws Exception {
        String email = signIn(true, AccountTest.email());
        tab("Аккаунт");
        assertTrue(shows(email));
        tap("Выйти");
        // Signing out must clear the stored session, not just change the screen. The same address
        // is then used to sign in again without registering.
        assertTrue(Host.await(10000, () -> new AccountApi(app).session() == null));
        assertTrue(shows("Вход в аккаунт"));
        signIn(false, email);
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        String email = AccountTest.email();
        // The account is created and logged out through the API, so only the sign-in with the
        // wrong password goes through the screen.
        new AccountApi(app).authenticate(true, email, "secret-password");
        new AccountApi(app).logout();
        tab("Аккаунт");
        type("Почта", email);
        type("Пароль", "wrong-password");
        tap("Войти");
        assertEquals("Неверная почта или пароль.", dialog());
    }

    @Test
    public void badServerAddressShowsValidation() throws Exception {
        tab("Аккаунт");
        // This field is found by its hint, which is a sample address. The rejected value uses
        // plain http, and the check expects a message that starts with "Нужен адрес вида".
        type("https://api.example.ru", "http://accounts.service.example/x");
        tap("Сохранить адрес");
        assertTrue(dialog().startsWith("Нужен адрес вида"));
    }

    @Test
    public void unpaidAccountSeesTicketAndGetsNoConfig() throws Exception {
        signIn(true, AccountTest.email());
        tab("Главная");
        assertNotNull(ScreenTest.find(root(), RoundHome.AccessButton.class, "Получить доступ"));
        // Even with consent granted, an unpaid account must get the no-access message and no
        // stored config.
        connectConsented();
        assertTrue(shows("Доступа пока нет"));
        assertFalse(ManagedConfigStore.available(app));
    }

    @Test
    public void paidAccountSeesPricesPaysAndKeepsConfig() throws Exception {
        paidAccount();
        tab("Доступ");
        assertTrue(shows("Осталось: "));
        // The figures follow the 10 % six-month saving that `RulesTest` pins. Six full months come
        // to 894,00 ₽, so the saving is 89,40 ₽ and the price is 804,60 ₽.
        assertTrue(shows("6 мес. — 804,60 ₽ · выгода 89,40 ₽"));
        tap("12 мес.");
        assertTrue(Host.await(10000, () -> {
            Intent next = shadowOf(home).peekNextStartedActivity();
            // Choosing 12 months must open the checkout address with plan "one", months 12 and a
            // `checkout_code` in the fragment.
            return next != null && next.getData().toString().contains("/api/v1/billing/checkout?plan=one&months=12#checkout_code=");
        }));
        connectConsented();
        assertTrue(Host.await(10000, () -> ManagedConfigStore.available(app)));
    }

    @Test
    public void renameAndRevokeDevice() throws Exception {
        paidAccount();
        // `prepareVpn()` is called first so this device appears in the list, marked "· это
        // устройство".
        new AccountApi(app).prepareVpn();
        tab("Устройства");
        assertTrue(shows("· это устройство"));
        tap("Переименовать");
        answer("Мой телефон");
        assertTrue(shows("Мой телефон · это устройство"));
        tap("Отозвать доступ");
        assertTrue(shows("Доступ этого устройства отозван"));
        assertTrue(shows("Мой телефон · это устройство · отозвано"));
        // Revoking access for this device must also drop its stored config.
        assertFalse(ManagedConfigStore.available(app));
    }

    @Test
    public void invitationIsCreatedAndAcceptedByLink() throws Exception {
        paidAccount();
        tab("Друзья");
        tap("Пригласить");
        String invitation = dialog();
        String link = invitation.substring(invitation.indexOf("https://"));
        tab("Аккаунт");
        tap("Выйти");
        String member = signIn(true, AccountTest.email());
        tab("Друзья");
        tap("Принять приглашение");
        // A value that is neither a code nor a link must be refused with the validation message
        // before the real link is tried.
        answer("not a code");
        assertEquals("Нужен код или ссылка приглашения Енота.", dialog());
        tap("Принять приглашение");
        answer(link);
        assertTrue(shows("Ты в группе"));
        assertTrue(new AccountApi(app).session().getJSONObject("subscription").getBoolean("active"));
        // An empty `membership_id` would mean the member joined no group, so a non-empty value is
        // required.
        assertNotEquals("", new AccountApi(app).session().getJSONObject("sharing").optString("membership_id"));
        assertNotNull(member);
    }

    @Test
    public void serverSpeedTestShowsFigure() throws Exception {
        paidAccount();
        tab("Ещё");
        tap("Тест скорости сервера");
        // The figure must use a decimal comma with exactly one fractional digit.
        assertTrue(dialog().matches("Скорость: [0-9]+,[0-9] Мбит/с"));
    }
}
