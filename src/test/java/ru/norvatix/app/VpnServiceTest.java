/*
 * Drives the VPN service end to end under Robolectric, from a signed-in, paid account through the
 * launcher's power control to the service's status text and history report. setUp builds that
 * account and screen with paidHome, and each test taps power through connect, which polls the
 * service's static status until the expected message appears. The tests then check the service's
 * static flags, the VPN network and the rows of its history report. tearDown restarts VpnPeer,
 * which some tests stop, and waits until no NorvaTixService remains, so the next test starts with
 * none running.
 */
package ru.norvatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import stubs.AccountServer;
import stubs.Host;
import stubs.VpnPeer;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private Application app;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        home = paidHome(app);
    }

    /** A paid account (the test's own call) with VPN consent given, on the launcher screen. */
    static HomeActivity paidHome(Application app) throws Exception {
        String email = AccountTest.email();
        AccountApi api = new AccountApi(app);
        api.authenticate(true, email, "secret-password");
        // Without this call the account's expiresAt stays 0, and AccountServer answers 402 to
        // vpn/config and vpn/reality; "one" for 1 month sets expiry to now plus 30 days.
        AccountServer.activate(email, "one", 1);
        api.refresh();
        // A null prepare result makes Robolectric's VpnService.prepare report consent as already
        // given, so no consent activity has to be answered.
        ShadowVpnService.setPrepareResult(null);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static void stop(HomeActivity home) {
        // Taps power only while the service runs, since a tap on a stopped service would start it
        // again.
        if (NorvaTixService.running) power(home);
        Host.await(10000, () -> Host.services(NorvaTixService.class) == null);
    }

    @After
    public void tearDown() throws Exception {
        VpnPeer.start();
        stop(home);
    }

    static boolean vpnUp(Application app) {
        return NorvaTixService.vpnNetwork(app) != null;
    }

    static void power(HomeActivity home) {
        // Clicks the home tab before the power control, so the control is looked up on that tab
        // whichever tab was open.
        ScreenTest.findDescribed(home.getWindow().getDecorView(), "Главная, вкладка").performClick();
        ScreenTest.findDescribed(home.getWindow().getDecorView(), "Включить или выключить VPN").performClick();
    }

    void power() {
        power(home);
    }

    boolean connect(String status) throws Exception {
        return connect(home, status);
    }

    /** Taps the power button and waits, while Android starts the service, for the status. */
    static boolean connect(HomeActivity home, String status) throws Exception {
        power(home);
        return Host.await(30000, () -> {
            Host.services(NorvaTixService.class);
            return status.equals(NorvaTixService.status);
        });
    }

    @Test
    public void amneziaConnectsAndDisconnects() throws Exception {
        assertTrue(connect("VPN подключён · интернет проверен"));
        assertTrue(NorvaTixService.running);
        assertFalse(NorvaTixService.reserveTransport);
        assertTrue(vpnUp(app));
        assertNotNull(NorvaTixService.currentUnderlay());
        // The revision is read while connected; the check after the stop expects it to have
        // changed.
        long revision = NorvaTixService.connectionRevision();
        power();
        assertTrue(Host.await(10000, () -> Host.services(NorvaTixService.class) == null));
        assertFalse(NorvaTixService.running);
        assertNotEquals(revision, NorvaTixService.connectionRevision());
        assertTrue(Host.await(5000, () -> !vpnUp(app)));
        String report = NorvaTixService.history(app).report();
        String[] order = {"Приложение открыто", "Запрошено подключение · AmneziaWG", "Выбрана сеть Wi-Fi · AmneziaWG",
                "Туннель запущен · AmneziaWG", "Доступ через VPN подтверждён · AmneziaWG",
                "VPN отключён пользователем · AmneziaWG", "VPN-служба остановлена"};
        // Each search starts where the previous row was found, so the rows must appear in this
        // order; a missing or out-of-order row fails with the whole report in the message.
        int at = 0;
        for (String row : order) {
            at = report.indexOf(row, at);
            assertTrue(row + "\n" + report, at >= 0);
        }
    }

    @Test
    public void realityConnectsThroughCoreService() throws Exception {
        // Setting "reality" in the "transport" preferences makes the service use the reserve
        // transport, which reserveTransport confirms below.
        app.getSharedPreferences("transport", 0).edit().putBoolean("reality", true).commit();
        assertTrue(connect("VPN подключён · интернет проверен"));
        assertTrue(NorvaTixService.reserveTransport);
        // In RenreNo, running() is true only after runXray has had its socket protected and has
        // connected to the profile's server.
        assertTrue(renreNo.RenreNo.running());
        assertTrue(NorvaTixService.history(app).report().contains(
                "REALITY: завершённые запросы защиты исходящих сокетов успешны · REALITY TCP/443"));
    }

    @Test
    public void badRealityProfileIsShownAndRecorded() throws Exception {
        app.getSharedPreferences("transport", 0).edit().putBoolean("reality", true).commit();
        // prepareVpn stores the encrypted envelope in account-nl-conf.enc. The test changes that
        // envelope's reality port from the 443 the server gives to 8443, so the service should
        // fail while preparing parameters and never start.
        new AccountApi(app).prepareVpn();
        java.io.File kept = new java.io.File(app.getNoBackupFilesDir(), "account-nl-conf.enc");
        JSONObject envelope = new JSONObject(ConfigStore.loadProtected(kept));
        envelope.getJSONObject("reality").put("port", 8443);
        ConfigStore.saveProtected(kept, envelope.toString());
        assertTrue(connect("Не удалось подготовить параметры резервного подключения"));
        assertFalse(NorvaTixService.running);
        // Runs the main looper a second ahead so the status text is posted to the screen before
        // the TextView is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(ScreenTest.find(home.getWindow().getDecorView(), android.widget.TextView.class,
                "Не удалось подготовить параметры резервного подключения"));
        String report = NorvaTixService.history(app).report();
        assertTrue(report, report.contains("REALITY: ошибка разбора резервного профиля · REALITY TCP/443"));
        assertTrue(report.contains("REALITY: последний начатый этап — подготовка параметров"));
    }

    @Test
    public void silentPeerLeadsToRecoveryAndReserve() throws Exception {
        // With the peer stopped, the tunnel comes up but nothing answers through it, so the status
        // stays unconfirmed.
        VpnPeer.stop();
        assertTrue(connect("Интернет через VPN не подтверждён. Проверяем соединение…"));
        android.widget.Button reserve = ScreenTest.find(home.getWindow().getDecorView(), android.widget.Button.class,
                "Переключиться на резервное подключение REALITY");
        // The main looper's clock moves a second a turn, so the service's rules see the time pass.
        assertTrue(Host.await(30000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return reserve.getVisibility() == View.VISIBLE;
        }));
        String report = NorvaTixService.history(app).report();
        assertTrue(report, report.contains("Нет свежего обмена ключами и подтверждения HTTPS · AmneziaWG"));
        assertTrue(report, report.contains("Начато восстановление VPN"));
    }

    @Test
    public void unvalidatedNetworkIsNotTheTunnelsFault() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Removes VALIDATED from the active network, so the underlying network itself lacks
        // confirmed internet. With the peer also stopped, the report must blame that network, and
        // the last check confirms that no failed VPN access check was recorded.
        shadowOf(cm.getNetworkCapabilities(cm.getActiveNetwork()))
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        VpnPeer.stop();
        assertTrue(connect("В выбранной сети нет подтверждённого доступа в интернет. Ждём восстановления…"));
        String report = NorvaTixService.history(app).report();
        assertTrue(report, report.contains("Доступ через обычную сеть не подтверждён · AmneziaWG"));
        assertFalse(report, report.contains("Проверка доступа через VPN не прошла"));
    }
}
