/*
 * Decides whether a pending switch to the reserve connection proceeds, returning CANCEL, WAIT or
 * READY.
 */
package ru.norvatix.app;

final class ReserveSwitchPolicy {
    static final int CANCEL = 0;
    static final int WAIT = 1;
    static final int READY = 2;

    static boolean preparationMatches(long currentProfileId, long expectedProfileId,
                                      String currentGeneration, String expectedGeneration) {
        return currentProfileId == expectedProfileId && currentGeneration != null && !currentGeneration.isEmpty()
            && currentGeneration.equals(expectedGeneration);
    }
    static int next(boolean paused, long currentProfileId, long expectedProfileId,
                    String currentGeneration, String expectedGeneration,
                    boolean inTransition, boolean missingNative, long now, long deadline) {
        // A pause, a different profile, an empty or changed generation, or a passed deadline
        // cancels first, so WAIT is returned only while the preparation still matches and time
        // remains.
        if (paused || currentProfileId != expectedProfileId || currentGeneration == null || currentGeneration.isEmpty()
            || !currentGeneration.equals(expectedGeneration) || now >= deadline) {
            return CANCEL;
        }
        if (missingNative) return WAIT;
        // Once the native part is present, a transition still in progress cancels rather than
        // waits.
        return inTransition ? CANCEL : READY;
    }
}
