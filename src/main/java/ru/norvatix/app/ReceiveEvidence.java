/*
 * Reports whether traffic arrived between calls: the initial counter must exceed the previous
 * call's observed counter by at least 1024, and invalid counters clear the baseline.
 */
package ru.norvatix.app;

final class ReceiveEvidence {
    private long baseline = -1;

    void reset() {
        baseline = -1;
    }

    boolean observe(long initial, long observed) {
        boolean validCounters = initial >= 0 && observed >= initial;
        boolean received = validCounters && baseline >= 0 && initial >= baseline
            && initial - baseline >= 1024;
        baseline = validCounters ? observed : -1;
        return received;
    }
}
