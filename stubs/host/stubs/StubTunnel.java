/*
 * Robolectric shadows of three backend classes share one static table of Tunnel records keyed by
 * handle: allocateTunnelHandle adds a record, turnOn fills it and starts a daemon thread that
 * updates its counters, getConfig reads those counters, and turnOff or releaseTunnelHandle null
 * the channel so that thread's loop ends after its current round. setSocketProtector has to come
 * before turnOn, which otherwise closes its new channel and returns -1. A handle that is already
 * running gets -16 from turnOn, so turnOff must come first.
 */
package stubs;

import com.cynorio.backend.BypassSocket;
import com.cynorio.backend.TunnelBackend;
import com.cynorio.backend.VpnBackend;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of com.cynorio.backend, the AmneziaWG tunnel device, which can't be had
 * here. turnOn checks the handle and the settings, has its UDP socket bypassed through the
 * protector the app set (1 means protected), and then exchanges a datagram a second with the VPN
 * peer stand-in; getConfig reports the handshake time and the bytes of those exchanges. It carries
 * no traffic of its own: the VPN network works while the peer answers (carrying()).
 */
public final class StubTunnel {
    private static final Map<Integer, Tunnel> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger();
    private static volatile BypassSocket.Protector protector;

    private StubTunnel() {}

    private static final class Tunnel {
        volatile DatagramChannel channel;
        volatile long handshake, received, sent, answeredAt;
        String settings = "";

        void stop() {
            DatagramChannel open = channel;
            channel = null;
            try {
                if (open != null) open.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Whether a running tunnel heard from its peer in the last three seconds. */
    static boolean carrying() {
        for (Tunnel t : HANDLES.values())
            if (t.channel != null && System.currentTimeMillis() - t.answeredAt < 3000) return true;
        return false;
    }

    @Implements(value = TunnelBackend.class, isInAndroidSdk = false)
    public static class Handles {
        @Implementation
        protected static int allocateTunnelHandle() {
            int handle = NEXT.incrementAndGet();
            HANDLES.put(handle, new Tunnel());
            return handle;
        }

        @Implementation
        protected static void releaseTunnelHandle(int handle) {
            Tunnel tunnel = HANDLES.remove(handle);
            if (tunnel != null) tunnel.stop();
        }
    }

    @Implements(value = BypassSocket.class, isInAndroidSdk = false)
    public static class Bypass {
        @Implementation
        protected static void setSocketProtector(BypassSocket.Protector value) {
            protector = value;
        }
    }

    @Implements(value = VpnBackend.class, isInAndroidSdk = false)
    public static class Backend {
        @Implementation
        protected static int turnOn(int handle, String settings, int tunFd, String v4, String v6, String version) {
            Tunnel tunnel = HANDLES.get(handle);
            if (tunnel == null) return -9;
            if (tunnel.channel != null) return -16;
            Map<String, String> keys = new HashMap<>();
            for (String line : settings.split("\n")) {
                int split = line.indexOf('=');
                if (split > 0) keys.putIfAbsent(line.substring(0, split), line.substring(split + 1));
            }
            String endpoint = keys.getOrDefault("endpoint", "");
            int colon = endpoint.lastIndexOf(':');
            if (tunFd < 0 || !keys.getOrDefault("private_key", "").matches("[0-9a-f]{64}")
                    || !keys.getOrDefault("public_key", "").matches("[0-9a-f]{64}")
                    || !keys.containsKey("allowed_ip") || colon < 1) return -22;
            try {
                DatagramChannel channel = DatagramChannel.open();
                Field fd = channel.getClass().getDeclaredField("fdVal");
                fd.setAccessible(true);
                BypassSocket.Protector current = protector;
                if (current == null || current.bypass(fd.getInt(channel)) != 1) {
                    channel.close();
                    return -1;
                }
                channel.connect(new InetSocketAddress(endpoint.substring(0, colon).replaceAll("[\\[\\]]", ""),
                        Integer.parseInt(endpoint.substring(colon + 1))));
                tunnel.settings = settings;
                tunnel.channel = channel;
                Thread exchanges = new Thread(() -> exchange(tunnel, channel), "stub-tunnel-" + handle);
                exchanges.setDaemon(true);
                exchanges.start();
                return 0;
            } catch (Exception e) {
                return -5;
            }
        }

        private static void exchange(Tunnel tunnel, DatagramChannel channel) {
            ByteBuffer in = ByteBuffer.allocate(2048);
            while (tunnel.channel == channel) {
                try {
                    tunnel.sent += channel.write(ByteBuffer.wrap(new byte[148]));
                    channel.socket().setSoTimeout(1000);
                    in.clear();
                    long started = System.currentTimeMillis();
                    int n = receive(channel, in);
                    if (n > 0) {
                        tunnel.received += n;
                        tunnel.handshake = System.currentTimeMillis() / 1000;
                        tunnel.answeredAt = System.currentTimeMillis();
                    }
                    Thread.sleep(Math.max(0, 1000 - (System.currentTimeMillis() - started)));
                } catch (Exception e) {
                    // The peer is gone (port unreachable) or the tunnel stopped; try again.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException stopped) {
                        return;
                    }
                }
            }
        }

        private static int receive(DatagramChannel channel, ByteBuffer in) throws Exception {
            java.net.DatagramPacket packet = new java.net.DatagramPacket(in.array(), in.capacity());
            channel.socket().receive(packet);
            return packet.getLength();
        }

        @Implementation
        protected static void turnOff(int handle) {
            Tunnel tunnel = HANDLES.get(handle);
            if (tunnel != null) tunnel.stop();
        }

        @Implementation
        protected static String getConfig(int handle) {
            Tunnel tunnel = HANDLES.get(handle);
            if (tunnel == null || tunnel.channel == null) return null;
            return tunnel.settings + "last_handshake_time_sec=" + tunnel.handshake
                    + "\nlast_handshake_time_nsec=0\nrx_bytes=" + tunnel.received + "\ntx_bytes=" + tunnel.sent + "\n";
        }

        @Implementation
        protected static String version() {
            return "stand-in";
        }
    }
}
