/*
 * Decides when to trigger recovery from repeated unhealthy checks, using a randomised backoff that
 * grows with each attempt.
 */
package ru.norvatix.app;

import java.util.Random;

final class RecoveryPolicy {
    private final Random random = new Random();
    private int attempts;
    private int failures;
    private long next;

    void reset() {
        attempts = 0;
        failures = 0;
        next = 0;
    }

    boolean observe(long at, boolean healthy) {
        if (healthy) {
            reset();
            return false;
        }
        failures++;
        // Recovery needs two failures since the last trigger or reset, and the previous delay must
        // have passed; a healthy observation also resets the backoff step.
        if (failures < 2 || at < next) return false;
        next = at + failedDelay();
        failures = 0;
        return true;
    }

    long failedDelay() {
        // The delay steps through 2, 5, 10 and 20 seconds, then stays at 60 seconds, with ±20%
        // jitter; the first call returns 1600 to 2400 ms.
        long base = attempts == 0 ? 2000 : attempts == 1 ? 5000
            : attempts == 2 ? 10000 : attempts == 3 ? 20000 : 60000;
        if (attempts < 5) attempts++;
        return Math.round(base * (0.8 + random.nextDouble() * 0.4));
    }

    void networkChanged() {
        // Clears the previous network's failure count and retry deadline, keeping the backoff step.
        failures = 0;
        next = 0;
    }
}
