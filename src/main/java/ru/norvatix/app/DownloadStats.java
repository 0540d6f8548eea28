package ru.norvatix.app;

import java.util.ArrayList;
import java.util.List;

/**
 * The speed attempts of an internet test. An attempt counts only when both of its streams
 * finished after their warm-up; its speed is the bytes counted past the warm-up over the time from
 * the first warm start to the last read.
 */
final class DownloadStats {
    static final class Stream {
        final long bytes, countedBytes, warmStarted, warmCompleted, responseMs;
        final boolean finished;

        Stream(long bytes, long countedBytes, long warmStarted, long warmCompleted,
               long responseMs, boolean finished) {
            this.bytes = bytes;
            this.countedBytes = countedBytes;
            this.warmStarted = warmStarted;
            this.warmCompleted = warmCompleted;
            this.responseMs = responseMs;
            this.finished = finished;
        }
    }

    final List<Double> mbits = new ArrayList<>();
    int attempts;

    void add(Stream first, Stream second) {
        attempts++;
        if (!first.finished || !second.finished || first.warmStarted == 0
                || second.warmStarted == 0) return;
        long nanos = Math.max(first.warmCompleted, second.warmCompleted)
                - Math.min(first.warmStarted, second.warmStarted);
        long counted = first.countedBytes + second.countedBytes;
        if (nanos > 0 && counted > 0) mbits.add(counted * 8_000.0 / nanos);
    }

    /** The median of the counted attempts, or -1 when none counted. */
    double speed() {
        if (mbits.isEmpty()) return -1;
        List<Double> sorted = new ArrayList<>(mbits);
        sorted.sort(null);
        int middle = sorted.size() / 2;
        return sorted.size() % 2 == 1 ? sorted.get(middle)
                : (sorted.get(middle - 1) + sorted.get(middle)) / 2;
    }
}
