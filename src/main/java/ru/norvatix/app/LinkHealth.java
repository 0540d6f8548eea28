/*
 * Turns connectivity probe results and tunnel statistics text into one of six status codes and a
 * matching user-facing message; nothing here keeps state, so callers pass fresh results to
 * classify and map its code through message.
 */
package ru.norvatix.app;

final class LinkHealth {
    static final int ONLINE = 0;
    static final int NO_NETWORK = 1;
    static final int NO_INTERNET = 2;
    static final int DNS = 3;
    static final int UNCONFIRMED = 4;
    static final int VPN_DNS_UNCONFIRMED = 5;

    /**
     * A probe answer counts only while monitoring is active and not stopped and it carries the
     * latest attempt number, so answers from superseded attempts are dropped.
     */
    static boolean accept(boolean active, long attempt, long current, boolean stopped) {
        return active && attempt == current && !stopped;
    }

    static int classify(
            boolean hasNetwork, boolean endpointReady, boolean proofStarted,
            boolean fullInternetConfirmed, boolean dnsBlocked) {
        return classify(
                hasNetwork, endpointReady, proofStarted, fullInternetConfirmed,
                dnsBlocked, false);
    }

    /**
     * Checks run in a fixed priority: no network beats everything, a ready endpoint means online,
     * and DNS is reported only after full internet was confirmed; the five-argument overload
     * passes false for the last flag.
     */
    static int classify(
            boolean hasNetwork, boolean endpointReady, boolean proofStarted,
            boolean fullInternetConfirmed, boolean dnsBlocked,
            boolean realityDnsUnconfirmed) {
        if (!hasNetwork) return NO_NETWORK;
        if (endpointReady) return ONLINE;
        if (!proofStarted) return NO_INTERNET;
        if (!fullInternetConfirmed) return UNCONFIRMED;
        if (dnsBlocked) return DNS;
        return realityDnsUnconfirmed ? VPN_DNS_UNCONFIRMED : UNCONFIRMED;
    }

    /**
     * True when any last_handshake_time_sec line holds a positive time at most 179 seconds before
     * now, both in seconds; e.g. handshake 1000 passes with now 1179 and fails with 1180, while
     * unparsable lines are skipped.
     */
    static boolean recentHandshake(String stats, long now) {
        if (stats == null || stats.length() > 64 * 1024) return false;
        for (var line : stats.split("\\n")) {
            if (!line.startsWith("last_handshake_time_sec=")) continue;
            try {
                long handshake = Long.parseLong(line.substring(line.indexOf('=') + 1).trim());
                if (handshake > 0 && now >= handshake && now - handshake < 180) return true;
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    /**
     * Sums every rx_bytes line; unlike the handshake check, one unparsable or negative value, a
     * sum that would pass Long.MAX_VALUE, or no such line at all yields -1.
     */
    static long receivedBytes(String stats) {
        if (stats == null || stats.length() > 64 * 1024) return -1;
        var total = 0L;
        boolean found = false;
        for (var line : stats.split("\\n")) {
            if (!line.startsWith("rx_bytes=")) continue;
            try {
                long value = Long.parseLong(line.substring("rx_bytes=".length()).trim());
                if (value < 0 || total > Long.MAX_VALUE - value) return -1;
                total += value;
                found = true;
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
        return found ? total : -1;
    }

    static String message(int state) {
        return
                state == ONLINE ? "VPN подключён · интернет проверен"
                : state == NO_NETWORK ? "Ждём подключения к Wi-Fi или мобильной сети…"
                : state == NO_INTERNET ? "В выбранной сети нет подтверждённого доступа в интернет. Ждём восстановления…"
                : state == DNS ? "Туннель отвечает, но DNS не разрешает адреса. Повторяем проверку…"
                : state == VPN_DNS_UNCONFIRMED ? "REALITY: DNS-проверка через VPN не прошла. Доступ через туннель пока не подтверждён."
                : "Интернет через VPN не подтверждён. Проверяем соединение…";
    }
}
