/*
 * Registers a Java callback that native code can call with a socket descriptor.
 */
package com.cynorio.backend;

public final class BypassSocket {
    private BypassSocket() {}

    public static native void setSocketProtector(Protector protector);

    public interface Protector {
        int bypass(int fd);
    }
}
