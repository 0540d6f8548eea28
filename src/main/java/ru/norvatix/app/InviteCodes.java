/*
 * Turns user input into a 43-character invite code. It accepts the bare code, or an https invite
 * link to the exact expected host and path whose fragment is code= followed by the code; anything
 * else, including a malformed URI, ends in IllegalArgumentException.
 */
package ru.norvatix.app;

import java.net.URI;

final class InviteCodes {
    static String parse(String input) {
        var value = input.trim();
        if (value.matches("[A-Za-z0-9_-]{43}")) return value;
        try {
            var uri = new URI(value);
            if ("https".equals(uri.getScheme()) && "links.example".equals(uri.getHost())
                    && "/invite".equals(uri.getPath()) && uri.getUserInfo() == null
                    && uri.getPort() == -1 && uri.getQuery() == null) {
                var fragment = uri.getRawFragment();
                if (fragment != null && fragment.matches("code=[A-Za-z0-9_-]{43}"))
                    return fragment.substring(5);
            }
        } catch (Exception ignored) { }
        throw new IllegalArgumentException("Нужен код или ссылка приглашения Енота.");
    }
}
