package ru.norvatix.app;

import java.util.Locale;

/**
 * Account-server addresses: one canonical form for a stored or typed address, so that two ways of
 * writing one server name the same service.
 */
final class ApiEndpoints {
    private ApiEndpoints() {}

    /**
     * A plain https address is lower-cased and loses the default port and a trailing "/". Anything
     * else is returned trimmed, for validateBase to judge.
     */
    static String current(String configured) {
        String value = configured == null ? "" : configured.trim();
        return value.matches("(?i)https://[a-z0-9.-]+(:443)?/?")
                ? value.toLowerCase(Locale.ROOT).replaceFirst("(:443)?/?$", "") : value;
    }

    static boolean sameService(String first, String second) {
        return current(first).equals(current(second));
    }
}
