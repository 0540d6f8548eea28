/*
 * Collects the timings of HTTPS probes during an internet test and turns them, with the download
 * statistics, into a text report. Failed probes are kept in the list as -1, so the report can give
 * both the successes and the total.
 */
package ru.norvatix.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The probe times of an internet test, and the body of its report. */
final class InternetSample {
    private final List<Long> responses = new ArrayList<>();

    /** A time in milliseconds, or -1 for a failed probe. */
    void response(long ms) {
        responses.add(ms);
    }

    int successes() {
        int count = 0;
        for (long ms : responses) if (ms >= 0) count++;
        return count;
    }

    String report(String routeLabel, DownloadStats speed) {
        List<Long> good = new ArrayList<>();
        for (long ms : responses) if (ms >= 0) good.add(ms);
        // Ascending order lets the median and the best and worst times be read by index.
        good.sort(null);
        StringBuilder out = new StringBuilder(routeLabel).append('\n')
                .append("HTTPS-проверки: ").append(good.size()).append(" из ")
                .append(responses.size()).append(" успешно");
        if (!good.isEmpty())
            out.append("\nОтклик: медиана ").append((good.get((good.size() - 1) / 2) + good.get(good.size() / 2)) / 2)
                    .append(" мс, лучший ").append(good.get(0)).append(" мс, худший ")
                    .append(good.get(good.size() - 1)).append(" мс");
        // A negative speed is reported as not measured. Otherwise the speed is followed by how
        // many measurements counted out of the attempts.
        double mbits = speed.speed();
        out.append("\nСкорость: ").append(mbits < 0 ? "не измерена"
                : String.format(Locale.ROOT, "%.1f Мбит/с", mbits)
                + " · засчитано замеров: " + speed.mbits.size() + " из " + speed.attempts);
        return out.append('\n').toString();
    }
}
