/*
 * Native calls that allocate an integer tunnel handle and later release it.
 */
package com.cynorio.backend;

public final class TunnelBackend {
    private TunnelBackend() {}

    public static native int allocateTunnelHandle();

    public static native void releaseTunnelHandle(int tunnelHandle);
}
