package ru.norvatix.app;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The VPN config the account server issues: a WireGuard-style [Interface] and [Peer] text with
 * AmneziaWG's obfuscation keys (Jc, Jmin, Jmax, S1, S2, H1 to H4).
 */
final class EnotConfig {
    private static final String[] AMNEZIA = {"jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4"};

    String privateKey, publicKey, presharedKey, endpointHost;
    int endpointPort, mtu = 1280, keepalive;
    final List<String> addresses = new ArrayList<>(), dns = new ArrayList<>(), allowedIps = new ArrayList<>();
    final Map<String, Long> amnezia = new LinkedHashMap<>();

    static EnotConfig parse(String text) {
        EnotConfig config = new EnotConfig();
        String section = "";
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("[Interface]") || line.equals("[Peer]")) {
                if (line.equals("[Peer]") && config.publicKey != null) throw bad();
                section = line;
                continue;
            }
            int split = line.indexOf('=');
            if (split < 1 || section.isEmpty()) throw bad();
            String key = line.substring(0, split).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(split + 1).trim();
            if (section.equals("[Interface]")) config.iface(key, value);
            else config.peer(key, value);
        }
        if (config.privateKey == null || config.publicKey == null || config.endpointHost == null
                || config.addresses.isEmpty() || config.allowedIps.isEmpty()) throw bad();
        return config;
    }

    private void iface(String key, String value) {
        switch (key) {
            case "privatekey": privateKey = key(value); break;
            case "address": list(addresses, value); break;
            case "dns": list(dns, value); break;
            case "mtu": mtu = (int) number(value, 576, 65535); break;
            default:
                if (!List.of(AMNEZIA).contains(key)) throw bad();
                amnezia.put(key, number(value, 0, 4294967295L));
        }
    }

    private void peer(String key, String value) {
        switch (key) {
            case "publickey": publicKey = key(value); break;
            case "presharedkey": presharedKey = key(value); break;
            case "allowedips": list(allowedIps, value); break;
            case "persistentkeepalive": keepalive = (int) number(value, 0, 65535); break;
            case "endpoint":
                int colon = value.lastIndexOf(':');
                if (colon < 1) throw bad();
                endpointHost = value.substring(0, colon);
                endpointPort = (int) number(value.substring(colon + 1), 1, 65535);
                break;
            default: throw bad();
        }
    }

    /** The key=value lines the tunnel backend takes, with the endpoint at a resolved address. */
    String settings(String endpointAddress) {
        StringBuilder out = new StringBuilder("private_key=").append(hex(privateKey)).append('\n');
        amnezia.forEach((key, value) -> out.append(key).append('=').append(value).append('\n'));
        out.append("replace_peers=true\npublic_key=").append(hex(publicKey)).append('\n');
        if (presharedKey != null) out.append("preshared_key=").append(hex(presharedKey)).append('\n');
        out.append("endpoint=").append(endpointAddress.contains(":") ? "[" + endpointAddress + "]" : endpointAddress)
                .append(':').append(endpointPort).append('\n');
        if (keepalive > 0) out.append("persistent_keepalive_interval=").append(keepalive).append('\n');
        out.append("replace_allowed_ips=true\n");
        for (String ip : allowedIps) out.append("allowed_ip=").append(ip).append('\n');
        return out.toString();
    }

    private static String key(String value) {
        byte[] key;
        try {
            key = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            throw bad();
        }
        if (key.length != 32) throw bad();
        return value;
    }

    private static String hex(String base64) {
        StringBuilder out = new StringBuilder();
        for (byte b : Base64.getDecoder().decode(base64)) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static void list(List<String> into, String value) {
        for (String item : value.split(",")) if (!item.trim().isEmpty()) into.add(item.trim());
    }

    private static long number(String value, long min, long max) {
        try {
            long n = Long.parseLong(value.trim());
            if (n < min || n > max) throw bad();
            return n;
        } catch (NumberFormatException e) {
            throw bad();
        }
    }

    private static IllegalArgumentException bad() {
        return new IllegalArgumentException("Неверная конфигурация VPN");
    }
}
