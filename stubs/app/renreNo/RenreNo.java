package renreNo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Java face of the native Xray core, which can't be had here. invoke takes the
 * JSON call {"apiVersion":3,"method":..,"payload":..} and answers {"success":..,"error":..}.
 * runXray checks the config (the tun descriptor in env, one VLESS REALITY proxy outbound), opens
 * its socket to that server after the dialer controller protected it, and keeps it until stopXray.
 * It carries no traffic. Its errors use the core's wording, which RealityStartupFailure reads.
 */
public abstract class RenreNo {
    /** Protects a socket descriptor from the VPN; false refuses. */
    public interface DialerController { boolean protect(long descriptor); }
    public interface ListenerController { boolean protect(long descriptor); }

    private static DialerController dialer;
    private static SocketChannel running;

    private RenreNo() {}

    /** Loads the library; nothing to load in the stand-in. */
    public static void touch() {}

    public static synchronized void registerDialerController(DialerController controller) {
        dialer = controller;
    }

    public static synchronized void registerListenerController(ListenerController controller) {}

    public static String invoke(String request) {
        try {
            JSONObject call = new JSONObject(request);
            if (call.getInt("apiVersion") != 3) throw new IOException("unsupported api version");
            JSONObject payload = call.getJSONObject("payload");
            switch (call.getString("method")) {
                case "runXray": runXray(payload.getString("xrayJson")); break;
                case "stopXray": stopXray(); break;
                default: throw new IOException("unknown method");
            }
            return new JSONObject().put("success", true).put("error", JSONObject.NULL).toString();
        } catch (Exception e) {
            return "{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    private static synchronized void runXray(String xrayJson) throws Exception {
        if (running != null) throw new IOException("core already running");
        JSONObject config;
        try {
            config = new JSONObject(xrayJson);
        } catch (Exception e) {
            throw new IOException("failed to parse config: " + e.getMessage());
        }
        String tun = config.optJSONObject("env") == null ? "" : config.getJSONObject("env").optString("xray.tun.fd");
        if (!tun.matches("[0-9]{1,9}")) throw new IOException("invalid tun fd");
        JSONArray outbounds = config.optJSONArray("outbounds");
        JSONObject proxy = outbounds == null || outbounds.length() != 1 ? null : outbounds.getJSONObject(0);
        if (proxy == null || !"vless".equals(proxy.optString("protocol"))
                || !"reality".equals(proxy.getJSONObject("streamSettings").optString("security")))
            throw new IOException("invalid config: one VLESS REALITY outbound is needed");
        JSONObject server = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        SocketChannel socket = SocketChannel.open();
        try {
            if (dialer == null || !dialer.protect(descriptor(socket)))
                throw new IOException("operation not permitted: socket protection refused");
            socket.socket().connect(new InetSocketAddress(server.getString("address"), server.getInt("port")), 5000);
        } catch (Exception e) {
            socket.close();
            throw e instanceof IOException && e.getMessage() != null && e.getMessage().startsWith("operation")
                    ? e : new IOException("failed to dial proxy: " + e.getMessage());
        }
        running = socket;
    }

    /** Whether a core runs, so the VPN network's stand-in carries traffic. */
    public static synchronized boolean running() {
        return running != null;
    }

    private static synchronized void stopXray() throws IOException {
        if (running == null) throw new IOException("core not running");
        running.close();
        running = null;
    }

    /** The socket's descriptor number, as the native core would hand it to the controller. */
    private static long descriptor(SocketChannel socket) throws Exception {
        Field field = socket.getClass().getDeclaredField("fdVal");
        field.setAccessible(true);
        return field.getInt(socket);
    }
}
