/*
 * Native calls keyed by an int tunnel handle: turnOn takes settings, a TUN descriptor and two
 * transport address strings and returns an int, while turnOff and getConfig take only the handle.
 */
package com.cynorio.backend;

public final class VpnBackend {
    private VpnBackend() {}

    public static native int turnOn(
            int tunnelHandle,
            String settings,
            int tunFd,
            String v4TransportAddress,
            String v6TransportAddress,
            String backendVersion
    );

    public static native void turnOff(int tunnelHandle);

    public static native String getConfig(int tunnelHandle);

    public static native String version();
}
