/*
 * Counts accepted and rejected socket-protection outcomes and classifies them. `record` bumps one
 * counter up to LIMIT under the object lock, and `snapshot` copies both counters under the same
 * lock so the pair is consistent.
 */
package ru.norvatix.app;

final class SocketProtectionEvidence {
    static final int NONE = 0;
    static final int ACCEPTED_ONLY = 1;
    static final int REJECTED_ONLY = 2;
    static final int MIXED = 3;

    // Потолок счётчиков: дальше значения не растут.
    static final int LIMIT = 65535;

    private int accepted;
    private int rejected;

    synchronized void record(boolean ok) {
        if (ok) {
            if (accepted < LIMIT) accepted++;
        } else if (rejected < LIMIT) {
            rejected++;
        }
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(accepted, rejected);
    }

    static final class Snapshot {
        final int accepted;
        final int rejected;
        final int state;

        private Snapshot(int accepted, int rejected) {
            this.accepted = accepted;
            this.rejected = rejected;
            // For example, accepted 3 and rejected 0 gives ACCEPTED_ONLY, and both non-zero gives
            // MIXED.
            state = accepted == 0
                    ? (rejected == 0 ? NONE : REJECTED_ONLY)
                    : (rejected == 0 ? ACCEPTED_ONLY : MIXED);
        }
    }
}
