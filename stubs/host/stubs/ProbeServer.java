package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the probe server (www.probe-server.example) and the network check
 * (check.service.example). The speed file is 16,000,000 bytes made on the fly. The network check
 * tells a request that came out of the VPN by its source: the VPN network's sockets leave from
 * 127.0.0.2 (StubNetwork), the physical network's from 127.0.0.1.
 */
public final class ProbeServer {
    static final long SIZE = 16_000_000L;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,8})-(\\d{1,8})");
    /** A test's setting: the probe server answers wrongly (no 200 to probes, no ranges). */
    public static volatile boolean broken;

    private ProbeServer() {}

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/connection-test.bin") && exchange.getRequestMethod().equals("HEAD")) {
            Https.send(exchange, broken ? 503 : 200, "application/octet-stream", new byte[0]);
            return;
        }
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (!path.equals("/connection-speed.bin") || !exchange.getRequestMethod().equals("GET")) {
            Https.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        long start = range.matches() ? Long.parseLong(range.group(1)) : 0;
        long end = range.matches() ? Long.parseLong(range.group(2)) : SIZE - 1;
        if (start > end || end >= SIZE) {
            Https.send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        if (broken) end = Math.min(end, start + 1023);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (range.matches()) exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + SIZE);
        exchange.sendResponseHeaders(range.matches() && !broken ? 206 : 200, end - start + 1);
        byte[] chunk = new byte[65536];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long at = start; at <= end; ) {
                int n = (int) Math.min(chunk.length, end - at + 1);
                for (int i = 0; i < n; i++) chunk[i] = (byte) ((at + i) * 31);
                out.write(chunk, 0, n);
                at += n;
            }
        }
    }

    static void networkCheck(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/v1/network-check")) {
            Https.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        boolean vpn = exchange.getRemoteAddress().getAddress().getHostAddress().equals("127.0.0.2");
        Https.send(exchange, 200, "application/json",
                ("{\"ok\":true,\"vpn_exit\":" + vpn + "}").getBytes(StandardCharsets.UTF_8));
    }
}
