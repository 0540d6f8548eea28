/*
 * Checks the pure decision rules behind connection health, recovery, reserve switching, event
 * history, saved results, REALITY inputs and account inputs. Each test feeds the rule small inputs
 * on both sides of a boundary. Time arguments are plain numbers, so no clock or Android runtime is
 * needed.
 */
package ru.norvatix.app;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The rules the jobs rest on, each with the branches that decide its answer. */
public class RulesTest {
    @Test
    public void linkHealthClassifiesAndReadsTunnelStats() {
        // `NO_NETWORK` wins whenever the first flag is false, whatever the other flags are. The
        // extra trailing argument in the six-argument form selects `VPN_DNS_UNCONFIRMED` for
        // inputs that would otherwise give `DNS`.
        assertEquals(LinkHealth.NO_NETWORK, LinkHealth.classify(false, true, true, true, false));
        assertEquals(LinkHealth.ONLINE, LinkHealth.classify(true, true, false, false, true));
        assertEquals(LinkHealth.NO_INTERNET, LinkHealth.classify(true, false, false, true, true));
        assertEquals(LinkHealth.DNS, LinkHealth.classify(true, false, true, true, true));
        assertEquals(LinkHealth.VPN_DNS_UNCONFIRMED, LinkHealth.classify(true, false, true, true, false, true));
        assertFalse(LinkHealth.accept(true, 1, 2, false));
        // A handshake at 1000 still counts as recent at 1179 but not at 1180, so the window is
        // under 180 s. A handshake time later than now is never recent.
        assertTrue(LinkHealth.recentHandshake("last_handshake_time_sec=1000", 1179));
        assertFalse(LinkHealth.recentHandshake("last_handshake_time_sec=1000", 1180));
        assertFalse(LinkHealth.recentHandshake("last_handshake_time_sec=1001", 1000));
        // Every `rx_bytes` line is summed, so 100 + 250 = 350. A non-numeric value gives -1, and
        // so does text with no `rx_bytes` line.
        assertEquals(350, LinkHealth.receivedBytes("rx_bytes=100\nrx_bytes=250"));
        assertEquals(-1, LinkHealth.receivedBytes("rx_bytes=x"));
        assertEquals(-1, LinkHealth.receivedBytes("tx_bytes=5"));
    }

    @Test
    public void recoveryWaitsForRepeatedFailuresAndBacksOff() {
        RecoveryPolicy policy = new RecoveryPolicy();
        assertFalse(policy.observe(0, false));
        // The second failed observation triggers recovery. The next two failures do not, because
        // of backoff. After `networkChanged()` the count starts again, so once more the second
        // failure triggers.
        assertTrue(policy.observe(1, false));
        assertFalse(policy.observe(2, false));
        assertFalse(policy.observe(3, false));
        policy.networkChanged();
        assertFalse(policy.observe(4, false));
        assertTrue(policy.observe(5, false));
        TunnelRecoveryGuard guard = new TunnelRecoveryGuard();
        // These checks pin only the guard's boundaries. With start at 0, observations at 46 s, 50
        // s and 60 s return false. The two unchecked calls at 61 s and 62 s feed its state, and
        // the call at 76 s returns true.
        guard.started(0);
        assertFalse(guard.observe(46_000, 3, false, false));
        assertFalse(guard.observe(50_000, 4, false, false));
        assertFalse(guard.observe(60_000, 1, false, false));
        guard.observe(61_000, 3, false, false);
        guard.observe(62_000, 3, false, false);
        assertTrue(guard.observe(76_000, 3, false, false));
        ReceiveEvidence evidence = new ReceiveEvidence();
        assertFalse(evidence.observe(0, 100));
        assertTrue(evidence.observe(1124, 1200));
        assertFalse(evidence.observe(1300, 1400));
    }

    @Test
    public void reserveIsSuggestedAndSwitchedOnlyWhenItFits() {
        ReserveSuggestion suggestion = new ReserveSuggestion();
        suggestion.observe(0, 3);
        suggestion.observe(10_000, 4);
        suggestion.observe(29_000, 3);
        assertFalse(suggestion.suggested(29_000));
        suggestion.observe(30_000, 3);
        // A non-zero reading that starts at 0 ms gives a suggestion only from 30 000 ms, not at 29
        // 000 ms. A reading of 0 at 31 000 ms withdraws it.
        assertTrue(suggestion.suggested(30_000));
        suggestion.observe(31_000, 0);
        assertFalse(suggestion.suggested(31_000));
        // Empty group strings never count as a match, even when the first two numbers are equal.
        assertFalse(ReserveSwitchPolicy.preparationMatches(1, 1, "", ""));
        assertEquals(ReserveSwitchPolicy.READY, ReserveSwitchPolicy.next(false, 1, 1, "g", "g", false, false, 0, 1));
        assertEquals(ReserveSwitchPolicy.WAIT, ReserveSwitchPolicy.next(false, 1, 1, "g", "g", true, true, 0, 1));
        // `READY` needs every input to line up. Any mismatch gives `CANCEL` (different second
        // number, different eighth number, sixth flag false). The one exception is the case where
        // both sixth and seventh flags are true, which gives `WAIT`.
        assertEquals(ReserveSwitchPolicy.CANCEL, ReserveSwitchPolicy.next(false, 1, 1, "g", "g", true, false, 0, 1));
        assertEquals(ReserveSwitchPolicy.CANCEL, ReserveSwitchPolicy.next(false, 1, 2, "g", "g", false, false, 0, 1));
        assertEquals(ReserveSwitchPolicy.CANCEL, ReserveSwitchPolicy.next(false, 1, 1, "g", "g", false, false, 1, 1));
    }

    @Test
    public void eventHistoryKeepsValidRowsAndTimings() {
        // Parsing keeps only well-formed rows. An extra field after `app_open`, time 0, an unknown
        // event and an empty trailing field are dropped. "007" is normalised to 7.
        EventHistory history = new EventHistory("100|app_open\n100|app_open|42\n100|network_ready|007|awg\n0|probe_ok\n"
                + "100|unknown\n100|probe_ok|", 1000);
        assertEquals("100|app_open\n100|network_ready|7|awg", history.stored());
        history.add(200, "probe_ok", "awg");
        history.add(200, "probe_ok", "awg");
        history.add(200, "probe_ok", "vpn");
        // A duration of 100 000 s is stored as 86400.
        history.addDuration(200, "recovery_ready", 100_000, "reality");
        assertTrue(history.stored().endsWith("200|probe_ok|awg\n200|recovery_ready|86400|reality"));
        // The report turns the stored `network_ready|7|awg` row into a sentence with 7 s and the
        // AmneziaWG name.
        assertTrue(history.report().contains("Доступ через VPN после выбора сети подтверждён за 7 с · AmneziaWG"));
        EventHistory timed = new EventHistory(null, 1000);
        EventHistory.Session session = new EventHistory.Session();
        // In a session, events from `connect_request` to `manual_stop` are tagged `awg`, and
        // `app_open` after the stop is not. The `recovery_ready` time is measured from the failed
        // probe at 11 000 ms to success at 15 500 ms. That is 4.5 s, stored as 4.
        session.event(timed, 300, 10_000, "connect_request", false);
        session.event(timed, 301, 11_000, "probe_failed", false);
        session.event(timed, 305, 15_500, "probe_ok", false);
        session.event(timed, 306, 16_000, "manual_stop", false);
        session.event(timed, 307, 17_000, "app_open", false);
        assertEquals("300|connect_request|awg\n301|probe_failed|awg\n305|probe_ok|awg\n305|recovery_ready|4|awg\n"
                + "306|manual_stop|awg\n307|app_open", timed.stored());
        // Starting from 6 rows, 250 more adds would make 256. Only 200 rows are kept.
        for (int i = 0; i < 250; i++) timed.add(400 + i, "probe_ok");
        assertEquals(200, timed.stored().split("\n").length);
    }

    @Test
    public void savedResultsAreKeyedAndCompared() {
        String direct = SavedInternetResults.HEADER + "\nСпособ подключения: Без VPN\nТип сети: Wi-Fi\nМетодика: "
                + SavedInternetResults.METHOD + "\nВремя UTC: 2026-01-01T10:00:00Z\n";
        String awg = direct.replace("Без VPN", "AmneziaWG").replace("Wi-Fi", "мобильный интернет")
                .replace("10:00", "10:31");
        Map<String, String> saved = new HashMap<>();
        // Text without the header is refused and not stored.
        assertFalse(SavedInternetResults.save(saved, "other text"));
        assertTrue(SavedInternetResults.save(saved, direct));
        // With only one result the comparison reports the missing second result. With two, it
        // warns that the network types differ and that the tests are more than 30 minutes apart
        // (10:00 and 10:31). It also lists REALITY as not yet measured.
        assertTrue(SavedInternetResults.comparison(saved).contains("не хватает второго результата"));
        assertTrue(SavedInternetResults.save(saved, awg));
        String comparison = SavedInternetResults.comparison(saved);
        assertTrue(comparison.contains("типы сети различаются"));
        assertTrue(comparison.contains("больше 30 минут"));
        assertTrue(comparison.contains("Резервное · REALITY\nЗамера пока нет."));
        assertEquals("vpn", SavedInternetResults.key(SavedInternetResults.HEADER + "\nЧерез VPN · x"));
        InternetSample sample = new InternetSample();
        for (long ms : new long[]{40, 10, -1, 20, 30}) sample.response(ms);
        // -1 counts as a failed probe, giving 4 of 5. The median of 10, 20, 30 and 40 is the mean
        // of the middle pair, so 25 ms.
        assertTrue(sample.report("Без VPN", new DownloadStats()).contains("4 из 5 успешно\nОтклик: медиана 25 мс"));
    }

    @Test
    public void realityInputsAreCheckedAndFailuresClassified() throws Exception {
        org.json.JSONObject profile = NativesTest.profile();
        // The profile's server address must reach the first outbound's `vnext` address in the
        // generated config.
        assertEquals(ConfigStore.host("nl"), RealityProfile.parse(profile).config(7)
                .getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext")
                .getJSONObject(0).getString("address"));
        for (String[] broken : new String[][]{{"short_id", "abc"}, {"server_name", "nodot"}, {"flow", "none"},
                {"public_key", "A".repeat(42)}})
            try {
                // Each case changes one field of a copy of the valid profile, so the other fields
                // stay valid and only the changed field can cause the rejection.
                RealityProfile.parse(new org.json.JSONObject(profile.toString()).put(broken[0], broken[1]));
                fail(broken[0]);
            } catch (IllegalArgumentException expected) {
            }
        // The fd message wins over "permission denied" in the same text. A null message falls back
        // to `NATIVE_START_FAILED`.
        assertEquals(RealityStartupFailure.TUN_FD_FAILED, RealityStartupFailure.classifyNative("invalid fd: permission denied"));
        assertEquals(RealityStartupFailure.NATIVE_PERMISSION, RealityStartupFailure.classifyNative("EPERM"));
        assertEquals(RealityStartupFailure.NATIVE_CONFIG, RealityStartupFailure.classifyNative("invalid config"));
        assertEquals(RealityStartupFailure.NATIVE_START_FAILED, RealityStartupFailure.classifyNative(null));
        RealityStartupFailure.Signals signals = new RealityStartupFailure.Signals();
        // These calls pin the accepted sequence: 2 is accepted, then 1 is refused, 105 is
        // accepted, then 106 is refused.
        assertTrue(signals.accept(2));
        assertFalse(signals.accept(1));
        assertTrue(signals.accept(105));
        assertFalse(signals.accept(106));
        assertEquals("Резервное ядро VPN не завершило запуск", signals.interrupted().label);
        assertEquals("Связь с резервным компонентом прервалась при запуске · этап загрузки ядра",
                new RealityStartupFailure(109, 2).label);
        assertEquals("{\"ok\":true}", RealityHttpsWire.body(
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nb\r\n{\"ok\":true}\r\n0\r\n\r\n".getBytes()));
        // Rejected cases: a redirect status, a body shorter than its `Content-Length` (3 of 5
        // bytes), and a gzip-encoded body.
        for (String bad : new String[]{"HTTP/1.1 302 Found\r\n\r\n", "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nabc",
                "HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\n\r\nabc"})
            try {
                RealityHttpsWire.body(bad.getBytes());
                fail(bad);
            } catch (java.io.IOException expected) {
            }
    }

    @Test
    public void accountInputsAreChecked() throws Exception {
        String code = "A".repeat(43);
        // Surrounding spaces are trimmed, and a 43-character code is taken from the link's
        // fragment. Plain http, a non-default port, a query string, or a bare 44-character code
        // are all rejected.
        assertEquals(code, InviteCodes.parse(" https://links.example/invite#code=" + code + " "));
        for (String bad : new String[]{"http://links.example/invite#code=" + code, "https://links.example:8443/invite#code=" + code,
                "https://links.example/invite?x=1#code=" + code, code + "A"})
            try {
                InviteCodes.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        assertEquals("https://api.example.ru", AccountApi.validateBase("https://api.example.ru/"));
        // Hosts are compared without case, and the explicit port 443 equals the https default.
        // Port 8443 is a different service.
        assertTrue(ApiEndpoints.sameService("https://API.example.ru:443/", "https://api.example.ru"));
        assertFalse(ApiEndpoints.sameService("https://api.example.ru:8443", "https://api.example.ru"));
        // Times are in seconds: 90 000 − 0 = 90 000 s = 25 h, shown as 1 day 1 hour. Equal end and
        // now count as expired.
        assertEquals("Осталось: 1 дн. 1 ч.", SubscriptionView.remaining(90_000, 0));
        assertEquals("Доступ закончился", SubscriptionView.remaining(5, 5));
        assertEquals("one", SubscriptionView.renewal("six"));
        // Six months at 333 kopecks is 1998. With the 10 % saving that leaves 1798.2, kept as 1798
        // kopecks and shown as 17,98 ₽.
        assertEquals(1798, SubscriptionPricing.totalKopecks(333, 6));
        assertEquals("17,98 ₽", SubscriptionPricing.rubles(1798));
        assertEquals(120, SubscriptionPricing.saving(2, 6));
        // The second check passes `DAY` as the first argument and 1 as the second, and `due`
        // returns false.
        assertTrue(UpdateCadence.due(1000, 2000));
        assertFalse(UpdateCadence.due(UpdateCadence.DAY, 1));
        try {
            EnotConfig.parse("[Interface]\nPrivateKey = short\n");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
