package ru.norvatix.app;

import android.net.Network;
import android.net.VpnService;

public final class NorvaTixService extends VpnService {
    static volatile boolean running, stopping, reserveTransport;
    static volatile String activeServer = "nl";
    private static volatile long revision;
    private static volatile Network underlay;

    static long connectionRevision() { return revision; }
    static Network currentUnderlay() { return underlay; }
}
