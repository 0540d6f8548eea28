/*
 * Decides when a failing tunnel should be recovered: after at least three consecutive bad
 * observations spanning 15 000 units of now, and only once a grace period set by started (45 000)
 * or by the last recovery (90 000) has passed.
 */
package ru.norvatix.app;

final class TunnelRecoveryGuard {
    private int failures;
    private long firstFailure = -1;
    private long readyAt;

    void reset() {
        readyAt = 0;
        firstFailure = -1;
        failures = 0;
    }

    void started(long now) {
        // Math.max keeps a longer cooldown left by an earlier recovery.
        readyAt = Math.max(readyAt, now + 45_000);
        firstFailure = -1;
        failures = 0;
    }

    boolean observe(long now, int level, boolean bypassRunning, boolean vpnReady) {
        // && binds before ||, so levels 0 to 2, or a running bypass together with a ready VPN,
        // count as healthy and clear the streak.
        if (level == 0 || level == 1 || level == 2 || bypassRunning && vpnReady) {
            firstFailure = -1;
            failures = 0;
            return false;
        }
        if (firstFailure < 0) firstFailure = now;
        failures += 1;
        // With failures at 0, 5 000 and 10 000 the third fails the span test; a fourth at 15 000
        // returns true if readyAt has passed.
        if (failures < 3 || now - firstFailure < 15_000 || now < readyAt) return false;
        readyAt = now + 90_000;
        firstFailure = -1;
        failures = 0;
        return true;
    }
}
