package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Stand-in for the VPN endpoint's peer (ConfigStore.host("nl") on UDP 51820, as AccountServer's
 * configs name it): it answers each datagram of the tunnel stand-in with a 1,280-byte datagram, so
 * that the tunnel's handshake time and received bytes come from real exchanges. A test can stop and
 * restart it.
 */
public final class VpnPeer {
    static final int PORT = 51820;
    private static DatagramSocket socket;

    private VpnPeer() {}

    public static synchronized void start() throws SocketException {
        if (socket != null) return;
        DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", PORT));
        socket = peer;
        Thread thread = new Thread(() -> {
            byte[] in = new byte[2048];
            byte[] out = new byte[1280];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(in, in.length);
                    peer.receive(packet);
                    peer.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                }
            } catch (Exception stopped) {
                // closed by stop()
            }
        }, "stub-vpn-peer");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized void stop() {
        if (socket == null) return;
        socket.close();
        socket = null;
    }
}
