/*
 * Suggests the reserve connection after at least three failed observations spread over 30 seconds
 * or more.
 */
package ru.norvatix.app;

final class ReserveSuggestion {
    private int failures;
    private long first = -1;
    private long last = -1;

    void reset() {
        failures = 0;
        first = -1;
        last = -1;
    }

    void observe(long now, int generation) {
        // Generations 0 to 2 or a negative time clear the streak, and a time earlier than the last
        // one restarts it from now.
        if (now < 0 || generation == 0 || generation == 1 || generation == 2) {
            reset();
            return;
        }
        if (last > now) reset();
        if (first < 0) first = now;
        last = now;
        failures = Math.min(3, failures + 1);
    }

    boolean suggested(long now) {
        if (now < 0 || last > now) {
            reset();
            return false;
        }
        return failures >= 3 && first >= 0 && last - first >= 30_000;
    }
}
