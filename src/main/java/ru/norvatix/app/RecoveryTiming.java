/*
 * Measures outage and network-wait durations from a stream of named events and reports them in
 * seconds to a Sink. outage holds the time of the first failure in the current outage, and network
 * holds when the latest network came up; -1 means not tracking.
 */
package ru.norvatix.app;

final class RecoveryTiming {
    interface Sink { void duration(String field, long seconds); }
    private static final long CAP = 86_400;
    private long outage = -1;
    private long network = -1;

    boolean pending() { return outage >= 0 || network >= 0; }

    void event(String type, long at, Sink sink) {
        if (type.equals("network_wifi") || type.equals("network_mobile") || type.equals("network_other")) {
            // A new network while one is already tracked closes the previous wait before the clock
            // restarts.
            if (network >= 0) sink.duration("network_wait_ended", seconds(at, network));
            network = at;
        }
        if (type.equals("network_lost") && network >= 0) {
            sink.duration("network_wait_ended", seconds(at, network));
            network = -1;
        }
        if (type.equals("probe_failed") || type.equals("recovery_start") || type.equals("network_lost")) {
            if (outage < 0) outage = at;
        }
        if (type.equals("probe_ok")) {
            if (network >= 0) sink.duration("network_ready", seconds(at, network));
            if (outage >= 0) sink.duration("recovery_ready", seconds(at, outage));
            outage = -1; network = -1;
        }
        if (type.equals("connect_request") || type.equals("manual_stop") || type.equals("service_stopped")
            || type.equals("permission_revoked") || type.equals("access_expired") || type.equals("device_revoked")) {
            // Cancellation is measured from the outage start when known, otherwise from the
            // network start.
            long started = outage >= 0 ? outage : network;
            if (started >= 0) sink.duration("recovery_cancelled", seconds(at, started));
            outage = -1; network = -1;
        }
    }

    private long seconds(long end, long start) {
        // Negative spans clamp to 0 and results are capped at one day; 90500 ms gives 90.
        return Math.min(CAP, Math.max(0, end - start) / 1_000);
    }
}
