package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-ins for the Android networking parts Robolectric lacks: the VPN interface that
 * VpnService.Builder establishes (a file in place of the tun device, and a VPN network with
 * INTERNET in ConnectivityManager until it is closed), VpnService.protect(int), and Network's
 * connections through the JDK. The VPN network's sockets leave from 127.0.0.2, so the servers'
 * stand-ins can tell them from the physical network's, and they reach nothing while no tunnel
 * carries traffic.
 */
public final class StubNetworks {
    static final String VPN_SOURCE = "127.0.0.2";
    private static final Set<Integer> VPN_NETWORKS = ConcurrentHashMap.newKeySet();
    private static int nextNetId = 100;

    private StubNetworks() {}

    /** The physical network (Wi-Fi) is the active one, with INTERNET and VALIDATED. */
    static void physicalNetwork(Application app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static void carrying() throws IOException {
        if (!StubTunnel.carrying() && !renreNo.RenreNo.running())
            throw new ConnectException("Network is unreachable: no tunnel carries the VPN's traffic");
    }

    /** A test's setting: VpnService.protect refuses. */
    public static volatile boolean refuseProtect;

    @Implements(VpnService.class)
    public static class Vpn extends ShadowVpnService {
        @Implementation
        protected boolean protect(int socket) {
            // The socket argument is ignored, whereas Android's protect exempts that socket from
            // the VPN.
            return !refuseProtect;
        }
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) throws IOException {
            // Only the address is parsed and the prefix goes unchecked, whereas Android rejects a
            // bad address or prefix with IllegalArgumentException.
            InetAddress.getByName(address);
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) throws IOException {
            InetAddress.getByName(address);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            InetAddress.getByName(address);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // Never returns null, whereas Android's establish does when the app is not prepared;
            // the descriptor it returns opens a temporary file, not a tun device.
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            int netId;
            synchronized (StubNetworks.class) {
                netId = nextNetId++;
            }
            Network vpn = ShadowNetwork.newInstance(netId);
            shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            shadowOf(cm).setNetworkCapabilities(vpn, caps);
            VPN_NETWORKS.add(netId);
            File tun = File.createTempFile("tun", ".dev");
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE,
                    new Handler(Looper.getMainLooper()), error -> {
                        VPN_NETWORKS.remove(netId);
                        shadowOf(cm).removeNetwork(vpn);
                        shadowOf(cm).setNetworkCapabilities(vpn, null);
                    });
        }
    }

    @Implements(Network.class)
    public static class Net extends ShadowNetwork {
        @RealObject Network real;

        private boolean vpn() {
            return VPN_NETWORKS.contains(getNetId());
        }

        @Implementation
        protected URLConnection openConnection(URL url) throws IOException {
            if (vpn()) carrying();
            URLConnection connection = url.openConnection();
            if (vpn() && connection instanceof HttpsURLConnection https)
                https.setSSLSocketFactory(new VpnSide(https.getSSLSocketFactory()));
            return connection;
        }

        @Implementation
        protected InetAddress[] getAllByName(String host) throws IOException {
            if (vpn()) carrying();
            return InetAddress.getAllByName(host);
        }

        @Implementation
        protected InetAddress getByName(String host) throws IOException {
            return getAllByName(host)[0];
        }

        @Implementation
        @Override
        protected SocketFactory getSocketFactory() {
            return vpn() ? new VpnSide(null) : SocketFactory.getDefault();
        }
    }

    /** Sockets that leave from the VPN's own address; with a TLS factory, TLS sockets too. */
    private static final class VpnSide extends SSLSocketFactory {
        private final SSLSocketFactory tls;

        VpnSide(SSLSocketFactory tls) { this.tls = tls; }

        private Socket bound(Socket socket) throws IOException {
            carrying();
            socket.bind(new InetSocketAddress(VPN_SOURCE, 0));
            return socket;
        }

        @Override public Socket createSocket() throws IOException {
            return bound(tls == null ? new Socket() : tls.createSocket());
        }
        private Socket connected(InetSocketAddress to) throws IOException {
            Socket socket = createSocket();
            socket.connect(to);
            return socket;
        }
        @Override public Socket createSocket(String host, int port) throws IOException {
            return connected(new InetSocketAddress(host, port));
        }
        /**
         * The local address and port are ignored, and the socket binds to VPN_SOURCE instead.
         */
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return connected(new InetSocketAddress(host, port));
        }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return connected(new InetSocketAddress(host, port));
        }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return connected(new InetSocketAddress(host, port));
        }
        @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return tls.createSocket(socket, host, port, autoClose);
        }
        @Override public String[] getDefaultCipherSuites() { return tls.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return tls.getSupportedCipherSuites(); }
    }
}
