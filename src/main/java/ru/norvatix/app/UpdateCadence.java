/*
 * An update check is due when none was recorded, the clock moved backwards, or at least a day in
 * milliseconds has passed.
 */
package ru.norvatix.app;

final class UpdateCadence {
    static final long DAY = 86_400_000L;

    static boolean due(long now, long lastCheck) {
        return lastCheck == 0 || now < lastCheck || now - lastCheck >= DAY;
    }
}
