/*
 * Runs the internet check, the network check over REALITY and the event history on a paid home
 * screen. Each test starts with the VPN connected or not, then reads the outcome from the screen
 * and from the "internet" preferences. Results are stored under one key per connection method. The
 * probe stub can be switched to broken answers. `tearDown` restores that switch and stops the VPN,
 * so no state carries over to the next test.
 */
package ru.norvatix.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.ProbeServer;

@RunWith(RobolectricTestRunner.class)
public class InternetTest {
    private Application app;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        // A fresh start must have an empty event history. Otherwise the history checks later would
        // see events from an earlier test.
        assertEquals("Событий пока нет.\n", NorvaTixService.history(app).report());
        home = VpnServiceTest.paidHome(app);
    }

    @After
    public void tearDown() {
        // `broken` is static on the stub. Leaving it set would make later tests' probes fail.
        ProbeServer.broken = false;
        VpnServiceTest.stop(home);
    }

    private View root() {
        return home.getWindow().getDecorView();
    }

    void more() {
        ScreenTest.findDescribed(root(), "Ещё, вкладка").performClick();
    }

    void tap(String label) {
        ScreenTest.find(root(), Button.class, label).performClick();
    }

    /**
     * Callers pick the timeout. Speed tests get up to 60 s, and checks that should already be true
     * get 1 s.
     */
    boolean shows(String text, int millis) {
        return Host.await(millis, () -> ScreenTest.find(root(), TextView.class, text) != null);
    }

    /**
     * It assumes the tap opens its dialog synchronously, because the newest dialog is read at once
     * without waiting.
     */
    String dialog(String button) {
        tap(button);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = String.valueOf(((ShadowAlertDialog) Shadow.extract(d)).getMessage());
        d.dismiss();
        return message;
    }

    /**
     * An empty string means no result was saved under that key, which `cancellingStopsTheTest`
     * relies on.
     */
    String saved(String key) {
        return app.getSharedPreferences("internet", 0).getString(key, "");
    }

    @Test
    public void testsWithAndWithoutVpnAreSavedAndCompared() throws Exception {
        more();
        tap("Проверка интернета");
        assertTrue(shows("Замер скорости", 30000));
        assertTrue(shows("Скорость: ", 60000));
        // Without the VPN the result is stored under "direct", and all 8 HTTPS probes must
        // succeed.
        assertTrue(saved("direct").contains("HTTPS-проверки: 8 из 8 успешно"));
        assertTrue(saved("direct").matches("(?s).*Скорость: [0-9.]+ Мбит/с.*"));

        assertTrue(VpnServiceTest.connect(home, "VPN подключён · интернет проверен"));
        more();
        tap("Проверка интернета");
        // The second run goes through AmneziaWG and is saved under "awg". The comparison must then
        // contain both the direct block and the block for the main method.
        assertTrue(shows("Через VPN · AmneziaWG · Нидерланды · Wi-Fi\nHTTPS", 60000));
        assertTrue(saved("awg").contains("Способ подключения: AmneziaWG"));
        String comparison = dialog("Сравнить проверки");
        assertTrue(comparison.contains("Без VPN\nЕнот VPN · проверка интернета"));
        assertTrue(comparison.contains("Основное · AmneziaWG\nЕнот VPN · проверка интернета"));
    }

    @Test
    public void wrongProbeAnswersGiveFailedProbesAndNoSpeed() {
        ProbeServer.broken = true;
        more();
        tap("Проверка интернета");
        assertTrue(shows("Скорость: не измерена", 30000));
        // Broken probe answers count as failures, 0 of 8, and no speed is measured.
        assertTrue(saved("direct").contains("HTTPS-проверки: 0 из 8 успешно"));
    }

    @Test
    public void cancellingStopsTheTest() {
        more();
        tap("Проверка интернета");
        assertTrue(shows("Проверка отклика", 10000));
        tap("Отменить проверку");
        assertTrue(shows("Проверка остановлена.", 1000));
        // The condition never becomes true, so this is a plain 3 s pause. It lets any work still
        // running try to overwrite the stopped state or save a result.
        Host.await(3000, () -> false);
        assertTrue(shows("Проверка остановлена.", 1000));
        assertEquals("", saved("direct"));
    }

    @Test
    public void realityNetworkCheckAndEventHistory() throws Exception {
        // The preference is written with `commit()` before connecting, so the tunnel starts on
        // REALITY rather than AmneziaWG.
        app.getSharedPreferences("transport", 0).edit().putBoolean("reality", true).commit();
        assertTrue(VpnServiceTest.connect(home, "VPN подключён · интернет проверен"));
        more();
        tap("Проверка сети REALITY");
        assertTrue(shows("DNS через VPN: имя тестового сервиса разрешено.", 30000));
        assertTrue(shows("HTTPS через VPN по имени: доступ и выход через VPN подтверждены.", 1000));
        assertTrue(shows("HTTPS через VPN без DNS: доступ и выход через VPN подтверждены; сертификат проверен.", 1000));
        String history = dialog("История событий");
        assertTrue(history.contains("Приложение открыто"));
        assertTrue(history.contains("Туннель запущен · REALITY TCP/443"));
        assertTrue(history.contains("Запущена проверка подключения\n"));
        assertTrue(history.contains("REALITY: ручная DNS-проверка через VPN успешна · REALITY TCP/443"));
    }
}
