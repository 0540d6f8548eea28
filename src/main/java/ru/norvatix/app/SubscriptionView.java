/*
 * Turns an expiry time and the current time, both in seconds, into a remaining-time label, and
 * maps any unlisted renewal policy to "one".
 */
package ru.norvatix.app;

import java.util.Arrays;

final class SubscriptionView {
    static String remaining(long expiresAt, long now) {
        long seconds = expiresAt - now;
        if (seconds <= 0) return "Доступ закончился";
        long days = seconds / 86_400;
        long hours = (seconds % 86_400) / 3_600;
        // 90 000 seconds give 1 day and 1 hour, so both parts are shown; an exact day omits the
        // hours.
        if (days > 0) return "Осталось: " + days + " дн." + (hours > 0 ? " " + hours + " ч." : "");
        if (hours > 0) return "Осталось: " + hours + " ч.";
        return "Осталось менее часа";
    }

    static String renewal(String policy) {
        // A null or unknown policy falls back to "one".
        return Arrays.asList("day", "one", "two", "three", "five").contains(policy) ? policy : "one";
    }
}
