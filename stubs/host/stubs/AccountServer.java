package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the account server (accounts.service.example, /api/v1/): accounts, tokens with an
 * expiry, devices, sharing groups and invitations, kept in memory, and the app's releases. Billing
 * answers unpaid: a new account has no access; only a test's own call to activate() gives it one.
 * The checkout page takes no payment.
 */
public final class AccountServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Long> PRICES = Map.of("one", 14900L, "two", 24900L, "three", 34900L, "five", 49900L);
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<String, Token> TOKENS = new HashMap<>();
    private static final Map<String, Invitation> INVITATIONS = new LinkedHashMap<>();
    private static final String SERVER_KEY = key();
    /** A test's setting: the release names a digest the APK does not have. */
    public static volatile boolean damagedRelease;

    private static final class Account {
        final String id = hex(16), email, salt = hex(16), hash;
        String plan = "one";
        long expiresAt;
        Invitation membership;
        final Map<String, Device> devices = new LinkedHashMap<>();
        final List<Long> speedTests = new ArrayList<>();
        Account(String email, String password) {
            this.email = email;
            hash = digest(salt + password);
        }
        Account payer() { return membership == null ? this : membership.owner; }
    }

    private static final class Device {
        final String id, privateKey = key(), uuid = UUID.randomUUID().toString();
        final int address;
        String name = "";
        boolean revoked;
        Device(String id, int address) { this.id = id; this.address = address; }
    }

    private static final class Token {
        final Account account;
        final long expiresAt = now() + 30 * 86_400L;
        Token(Account account) { this.account = account; }
    }

    private static final class Invitation {
        final String id = hex(8), code = code();
        final Account owner;
        Account member;
        Invitation(Account owner) { this.owner = owner; }
    }

    private static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private AccountServer() {}

    /** The test's own call: gives the account access on a plan for a term, as a payment would. */
    public static synchronized void activate(String email, String plan, int months) {
        Account account = ACCOUNTS.get(email.toLowerCase());
        account.plan = plan;
        account.expiresAt = now() + months * 30L * 86_400L;
    }

    static synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api/v1/", "");
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        try {
            if (path.equals("app/update") || path.equals("app/update/apk")) {
                release(exchange, path.endsWith("apk"));
                return;
            }
            if (path.equals("billing/checkout")) {
                Https.send(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>Оплата</h1>"
                        + "<p>Тестовый стенд не принимает оплату.</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("register") || path.equals("login")) {
                json(exchange, 200, signIn(path.equals("register"), body));
                return;
            }
            Account account = account(exchange);
            if (path.equals("vpn/speed-test")) {
                speedTest(exchange, account);
                return;
            }
            json(exchange, 200, route(path, body, account, exchange));
        } catch (Failure failure) {
            json(exchange, failure.status, new JSONObject().put("error",
                    new JSONObject().put("message", failure.getMessage())));
        }
    }

    private static JSONObject signIn(boolean register, JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase(), password = body.optString("password");
        Account account = ACCOUNTS.get(email);
        if (register) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(400, "Проверь адрес почты.");
            if (password.length() < 8) throw new Failure(400, "Пароль должен быть не короче 8 символов.");
            if (account != null) throw new Failure(409, "Аккаунт с этой почтой уже есть. Войди в него.");
            account = new Account(email, password);
            ACCOUNTS.put(email, account);
        } else if (account == null || !account.hash.equals(digest(account.salt + password))) {
            throw new Failure(403, "Неверная почта или пароль.");
        }
        String token = code();
        Token issued = new Token(account);
        TOKENS.put(token, issued);
        return me(account).put("token", token).put("token_expires_at", issued.expiresAt);
    }

    private static Account account(HttpExchange exchange) throws Failure {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Token token = TOKENS.get(header.replaceFirst("^Bearer ", ""));
        if (token == null || token.expiresAt <= now()) throw new Failure(401, "Сессия закончилась. Войди в аккаунт снова.");
        return token.account;
    }

    private static JSONObject me(Account account) throws Exception {
        Account payer = account.payer();
        JSONObject subscription = new JSONObject().put("active", payer.expiresAt > now())
                .put("plan", payer.plan).put("renewal", payer.plan).put("expires_at", payer.expiresAt);
        if (PRICES.containsKey(payer.plan)) subscription.put("price_kopecks", PRICES.get(payer.plan));
        JSONObject sharing = new JSONObject().put("role", account.membership != null ? "member"
                : INVITATIONS.values().stream().anyMatch(i -> i.owner == account && i.member != null) ? "owner" : "none");
        if (account.membership != null) sharing.put("membership_id", account.membership.id)
                .put("owner_email", account.membership.owner.email);
        return new JSONObject().put("user", new JSONObject().put("id", account.id).put("email", account.email))
                .put("subscription", subscription).put("sharing", sharing);
    }

    private static JSONObject route(String path, JSONObject body, Account account, HttpExchange exchange) throws Exception {
        switch (path) {
            case "me": return me(account);
            case "logout":
                TOKENS.remove(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""));
                return new JSONObject().put("ok", true);
            case "billing/handoff": {
                String plan = body.optString("plan_id");
                int months = body.optInt("months");
                if (!PRICES.containsKey(plan) || months != 1 && months != 6 && months != 12)
                    throw new Failure(400, "Неизвестный тариф.");
                return new JSONObject().put("code", code()).put("expires_at", now() + 120)
                        .put("plan_id", plan).put("months", months);
            }
            case "vpn/config": {
                Device device = device(account, body, true);
                return new JSONObject().put("device_id", device.id).put("country", "nl")
                        .put("expires_at", account.payer().expiresAt).put("config", "[Interface]\n"
                        + "PrivateKey = " + device.privateKey + "\nAddress = 10.66.0." + device.address
                        + "/32\nDNS = 10.66.0.1\nMTU = 1280\nJc = 4\nJmin = 40\nJmax = 70\nS1 = 0\nS2 = 0\n"
                        + "H1 = 1\nH2 = 2\nH3 = 3\nH4 = 4\n\n[Peer]\nPublicKey = " + SERVER_KEY
                        + "\nAllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = nl.vpn.service.example:" + VpnPeer.PORT
                        + "\nPersistentKeepalive = 25\n");
            }
            case "vpn/reality": {
                Device device = device(account, body, true);
                byte[] publicKey = new byte[32];
                RANDOM.nextBytes(publicKey);
                return new JSONObject().put("device_id", device.id).put("country", "nl")
                        .put("expires_at", account.payer().expiresAt).put("profile", new JSONObject()
                        .put("server", "nl.vpn.service.example").put("port", 443).put("uuid", device.uuid)
                        .put("server_name", "www.probe-server.example")
                        .put("public_key", Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey))
                        .put("short_id", hex(4)).put("flow", "xtls-rprx-vision"));
            }
            case "vpn/servers":
                return new JSONObject().put("servers", new JSONArray().put(new JSONObject()
                        .put("country", "nl").put("name", "Нидерланды").put("host", "nl.vpn.service.example")));
            case "vpn/devices": {
                JSONArray devices = new JSONArray(), blocked = new JSONArray();
                for (Device d : account.devices.values())
                    (d.revoked ? blocked : devices).put(new JSONObject().put("device_id", d.id).put("name", d.name));
                return new JSONObject().put("devices", devices).put("blocked_devices", blocked);
            }
            case "vpn/device-name": {
                String name = body.optString("name").trim();
                if (name.isEmpty() || name.length() > 40) throw new Failure(400, "Имя устройства: от 1 до 40 символов.");
                device(account, body, false).name = name;
                return new JSONObject().put("ok", true);
            }
            case "vpn/revoke":
            case "vpn/restore":
                device(account, body, false).revoked = path.equals("vpn/revoke");
                return new JSONObject().put("ok", true);
            case "sharing": return sharing(account);
            case "sharing/create": {
                if (account.membership != null) throw new Failure(403, "Участник группы не может приглашать.");
                if (account.expiresAt <= now()) throw new Failure(403, "Нужна активная подписка.");
                Invitation invitation = new Invitation(account);
                INVITATIONS.put(invitation.id, invitation);
                return new JSONObject().put("id", invitation.id).put("code", invitation.code)
                        .put("link", "https://links.example/invite#code=" + invitation.code);
            }
            case "sharing/accept": {
                Invitation invitation = INVITATIONS.values().stream()
                        .filter(i -> i.code.equals(body.optString("code"))).findFirst().orElse(null);
                if (invitation == null || invitation.member != null) throw new Failure(404, "Приглашение не найдено или уже принято.");
                if (invitation.owner == account) throw new Failure(400, "Это твоё собственное приглашение.");
                if (account.membership != null) throw new Failure(409, "Сначала выйди из текущей группы.");
                invitation.member = account;
                account.membership = invitation;
                return new JSONObject().put("ok", true).put("membership_id", invitation.id);
            }
            case "sharing/revoke":
            case "sharing/cancel":
            case "sharing/leave": {
                Invitation invitation = INVITATIONS.get(body.optString("id"));
                boolean mine = invitation != null && (path.equals("sharing/leave")
                        ? invitation.member == account : invitation.owner == account)
                        && (invitation.member == null) == path.equals("sharing/cancel");
                if (!mine) throw new Failure(404, "Приглашение не найдено.");
                if (invitation.member != null) invitation.member.membership = null;
                INVITATIONS.remove(invitation.id);
                return new JSONObject().put("ok", true);
            }
            default: throw new Failure(404, "Неизвестный запрос.");
        }
    }

    private static JSONObject sharing(Account account) throws Exception {
        JSONArray invitations = new JSONArray();
        for (Invitation i : INVITATIONS.values()) {
            if (i.owner != account && i.member != account) continue;
            JSONObject item = new JSONObject().put("id", i.id).put("owner_email", i.owner.email)
                    .put("status", i.member == null ? "pending" : "accepted");
            if (i.member != null) item.put("member_email", i.member.email);
            if (i.owner == account && i.member == null) item.put("code", i.code)
                    .put("link", "https://links.example/invite#code=" + i.code);
            invitations.put(item);
        }
        return me(account).getJSONObject("sharing").put("invitations", invitations);
    }

    /** The account's device named in the body; a new one is registered when that is allowed. */
    private static Device device(Account account, JSONObject body, boolean register) throws Failure {
        String id = body.optString("device_id");
        Device device = account.devices.get(id);
        if (register) {
            if (!id.matches("[a-f0-9]{32}")) throw new Failure(400, "Неверный идентификатор устройства.");
            if (account.payer().expiresAt <= now()) throw new Failure(402, "Нужна активная подписка.");
            if (device == null) {
                device = new Device(id, 2 + account.devices.size());
                account.devices.put(id, device);
            }
            if (device.revoked) throw new Failure(403, "Доступ этого устройства отозван.");
        }
        if (device == null) throw new Failure(404, "Устройство не найдено.");
        return device;
    }

    private static void speedTest(HttpExchange exchange, Account account) throws Exception {
        long now = now();
        account.speedTests.removeIf(at -> at <= now - 60);
        if (account.payer().expiresAt <= now) throw new Failure(402, "Нужна активная подписка.");
        if (account.speedTests.size() >= 2) throw new Failure(429, "Не чаще двух тестов в минуту.");
        account.speedTests.add(now);
        Https.send(exchange, 200, "application/octet-stream", new byte[2_097_152]);
    }

    private static void release(HttpExchange exchange, boolean apk) throws Exception {
        byte[] file = Files.readAllBytes(Paths.get(System.getProperty("stub.update")));
        if (apk) {
            Https.send(exchange, 200, "application/vnd.android.package-archive", file);
            return;
        }
        long installed = Long.parseLong(String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^version_code=", ""));
        String digest = damagedRelease ? digest("damaged") : hex(MessageDigest.getInstance("SHA-256").digest(file));
        json(exchange, 200, new JSONObject().put("available", installed < 2).put("version_code", 2)
                .put("version_name", "1.1").put("notes", "Исправления и улучшения.")
                .put("size", file.length).put("sha256", digest));
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        Https.send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String key() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String code() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return hex(value);
    }

    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static String digest(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
