/*
 * Client for an HTTPS account and VPN service that keeps its server address in shared preferences
 * and talks JSON with bearer tokens. Most calls go through request, which rereads and validates
 * the address, can route over a non-VPN network, refuses redirects, caps the reply and turns error
 * statuses into ApiException. session() gates the token-based calls, so a stored login counts only
 * while it belongs to the current server and has not expired. Results are kept through
 * AccountStore and ManagedConfigStore, and an optional RequestCancellation can cut off the open
 * connection from elsewhere.
 */
package ru.norvatix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountApi {
    private final Context context;
    /**
     * May be null; every use below is guarded, so requests then run without external cancellation.
     */
    private final RequestCancellation cancellation;
    /**
     * When true, request opens its connection on the network chosen by physical() and throws
     * IOException if there is none.
     */
    private final boolean physicalNetwork;

    public AccountApi(Context context) {
        this(context, null, false);
    }

    public AccountApi(Context context, RequestCancellation cancellation) {
        this(context, cancellation, false);
    }

    public AccountApi(Context context, RequestCancellation cancellation,
                      boolean physicalNetwork) {
        // Keeps the application context rather than the one passed in, since it is only used for
        // preferences and system services.
        this.context = context.getApplicationContext();
        this.cancellation = cancellation;
        this.physicalNetwork = physicalNetwork;
    }

    public String base() {
        SharedPreferences p = context.getSharedPreferences("enot", Context.MODE_PRIVATE);
        String configured = p.getString("api_base", "https://accounts.service.example");
        // The stored or default address is passed through ApiEndpoints.current; a different result
        // is written back so later reads start from it.
        String endpoint = ApiEndpoints.current(configured);
        if (!endpoint.equals(configured))
            p.edit().putString("api_base", endpoint).apply();
        return endpoint;
    }

    public static String validateBase(String configured) throws Exception {
        URL u = new URL(configured.trim());
        if (!"https".equals(u.getProtocol()) || u.getHost().isEmpty()
                || u.getUserInfo() != null || u.getQuery() != null
                || u.getRef() != null || (!u.getPath().isEmpty() && !"/".equals(u.getPath())))
            throw new IllegalArgumentException(
                    "Нужен адрес вида https://api.example.ru без пути, логина и параметров.");
        // The path is at most "/", so stripping one trailing slash yields the bare origin.
        return u.toExternalForm().replaceAll("/$", "");
    }

    public void setBase(String base) throws Exception {
        String canonical = ApiEndpoints.current(validateBase(base));
        // base() still returns the old address here, because the new one is written only
        // afterwards; switching to a different service drops the stored account and VPN config.
        if (!ApiEndpoints.sameService(canonical, base()
        )) {
            AccountStore.clear(context);
            ManagedConfigStore.clear(context);
        }
        context.getSharedPreferences("enot", Context.MODE_PRIVATE).edit()
                .putString("api_base", canonical).apply();
    }

    /**
     * Returns null when nothing is stored, when the session's api_url is not the same service as
     * the current base, or when token_expires_at, counted in Unix seconds and 0 if absent, is not
     * in the future.
     */
    public JSONObject session() {
        JSONObject s = AccountStore.load(context);
        return s == null || !ApiEndpoints.sameService(
                s.optString("api_url"), base())
                || s.optLong("token_expires_at")
                <= System.currentTimeMillis() / 1000 ? null : s;
    }

    private JSONObject request(String method, String path, JSONObject body,
                               String token) throws Exception {
        // The default address is non-empty, so this only triggers when an empty string was stored.
        if (base().isEmpty()) throw new ApiException(0,
                "Сначала задай HTTPS-адрес сервера аккаунтов.");
        URL u = new URL(validateBase(base()) + "/api/v1/" + path);
        HttpsURLConnection c;
        if (physicalNetwork) {
            Network physical = physical(context);
            if (physical == null) throw new IOException("No physical network");
            c = (HttpsURLConnection) physical.openConnection(u);
        }
        else c = (HttpsURLConnection) u.openConnection();
        // Redirects are not followed; a 3xx reply becomes an ApiException below instead.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);
        // vpn/config gets a 30 second read timeout, every other path 15 seconds.
        c.setReadTimeout(path.equals("vpn/config") ? 30000 : 15000);
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (token != null)
            c.setRequestProperty("Authorization", "Bearer " + token);
        try {
            // Registers disconnect so blocked I/O can be aborted; the finally block detaches it on
            // every outcome.
            if (cancellation != null) cancellation.attach(c::disconnect);
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                // The length is the UTF-8 byte count, not the character count, which matters for
                // non-ASCII emails or names.
                c.setFixedLengthStreamingMode(data.length);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = c.getResponseCode();
            if (code >= 300 && code < 400)
                throw new ApiException(code,
                        "Сервер перенаправляет запрос. Проверь адрес API.");
            JSONObject response;
            // Error statuses read the error stream, which can be null, hence the IOException on
            // the next line.
            try (InputStream s = code >= 400 ? c.getErrorStream()
                    : c.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                if (s == null) throw new IOException();
                byte[] buffer = new byte[4096];
                for (int n; (n = s.read(buffer)) != -1;) {
                    // Bodies over 32768 bytes throw IOException; a body that is not a JSON object
                    // throws from the JSONObject constructor, even on error statuses.
                    if (bytes.size() + n > 32768) throw new IOException();
                    bytes.write(buffer, 0, n);
                }
                response = new JSONObject(new String(
                        bytes.toByteArray(), StandardCharsets.UTF_8));
            }
            if (code >= 400) {
                // The message shown is error.message from the reply, falling back to a generic
                // text when either is missing.
                JSONObject e = response.optJSONObject("error");
                throw new ApiException(code,
                        e == null ? "Ошибка сервера аккаунтов."
                                : e.optString("message",
                                "Ошибка сервера аккаунтов."));
            }
            // Runs only after the body has been read and parsed, just before the result is
            // returned.
            if (cancellation != null) cancellation.check();
            return response;
        } finally {
            if (cancellation != null) cancellation.detach();
            c.disconnect();
        }
    }

    /** The physical network under a VPN, or null. */
    static Network physical(Context context) {
        ConnectivityManager cm = context.getSystemService(
                ConnectivityManager.class);
        Network physical = null;
        // Skips networks without capabilities, VPN transports and those lacking internet
        // capability; returns null when the manager is missing or nothing qualifies.
        if (cm != null) for (Network item : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(item);
            if (caps == null || caps.hasTransport(
                    NetworkCapabilities.TRANSPORT_VPN)
                    || !caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET))
                continue;
            // A validated network wins at once; otherwise the last usable one is kept.
            physical = item;
            if (caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                break;
        }
        return physical;
    }

    public JSONObject authenticate(boolean register, String email, String password)
            throws Exception {
        // The same reply shape is required for both registration and login.
        String path = register ? "register" : "login";
        JSONObject result = request("POST", path, new JSONObject()
                .put("email", email).put("password", password), null);
        if (!result.has("token") || !result.has("user")
                || !result.has("subscription")) throw new IOException();
        // session() will also need token_expires_at from this reply; without it the saved session
        // reads as already expired.
        result.put("api_url", base())
                .put("checked_at", System.currentTimeMillis() / 1000);
        AccountStore.save(context, result);
        return result;
    }

    /**
     * Refetches user and subscription with the stored token, keeping its token and expiry, then
     * saves the merged object over the old session.
     */
    public JSONObject refresh() throws Exception {
        JSONObject session = session();
        if (session == null)
            throw new ApiException(401, "Войди в аккаунт.");
        try {
            JSONObject response = request("GET", "me", null,
                    session.getString("token"));
            if (!response.has("user") || !response.has("subscription"))
                throw new IOException();
            response.put("token", session.getString("token"))
                    .put("token_expires_at", session.getLong("token_expires_at"))
                    .put("api_url", base())
                    .put("checked_at", System.currentTimeMillis() / 1000);
            AccountStore.save(context, response);
            return response;
        } catch (ApiException e) {
            // Only a 401 drops the stored account; network errors and other statuses leave it in
            // place.
            if (e.status == 401) AccountStore.clear(context);
            throw e;
        }
    }

    public void logout() throws Exception {
        JSONObject session = session();
        if (session != null) {
            try {
                // The server call is best effort; its failure is swallowed so the local data below
                // is always cleared.
                request("POST", "logout", null, session.getString("token"));
            } catch (Exception ignored) {
            }
        }
        AccountStore.clear(context);
        ManagedConfigStore.clear(context);
    }

    /** Stable per-install device identity, generated on first use. */
    public String deviceId() {
        SharedPreferences p = context.getSharedPreferences("enot-device", Context.MODE_PRIVATE);
        String id = p.getString("id", "");
        // Any stored value that is not 32 lowercase hex characters is replaced; a UUID without
        // dashes has exactly that form.
        if (!id.matches("[a-f0-9]{32}")) {
            id = UUID.randomUUID().toString().replace("-", "");
            // commit writes synchronously, so the id is on disk before it is returned.
            p.edit().putString("id", id).commit();
        }
        return id;
    }

    private String token() throws Exception {
        JSONObject session = session();
        if (session == null) throw new ApiException(401, "Войди в аккаунт.");
        return session.getString("token");
    }

    /** Builds the checkout link; the handoff code is passed only in the URL fragment. */
    public String checkoutLink(String plan, int months) throws Exception {
        JSONObject session = session();
        String base = base();
        if (session == null)
            throw new ApiException(401, "Войди в аккаунт.");
        // Checkout is only offered against the default service address.
        if (!"https://accounts.service.example".equals(base))
            throw new IOException("Проверь адрес сервера аккаунтов.");
        JSONObject h = request("POST", "billing/handoff", new JSONObject()
                .put("plan_id", plan).put("months", months), session.getString("token"));
        // The session is read again after the request; a logout, account switch or base change
        // while it ran aborts the link.
        JSONObject current = session();
        if (current == null || !base.equals(base()) || !session.getString("token")
                .equals(current.optString("token")))
            throw new IOException("Аккаунт изменился. Открой оплату снова.");
        String code = h.optString("code");
        long now = System.currentTimeMillis() / 1000, expires = h.optLong("expires_at");
        // The code must be 43 characters from A-Z, a-z, 0-9, "_" and "-", expire within the next
        // 120 seconds, and echo the requested plan and months.
        if (!code.matches("[A-Za-z0-9_-]{43}") || expires <= now || expires > now + 120
                || !plan.equals(h.optString("plan_id")) || months != h.optInt("months"))
            throw new IOException("Не удалось подготовить оплату.");
        // For plan "pro" and 3 months this gives base +
        // /api/v1/billing/checkout?plan=pro&months=3#checkout_code= followed by the code.
        return base + "/api/v1/billing/checkout?plan=" + Uri.encode(plan)
                + "&months=" + months + "#checkout_code=" + code;
    }

    public void prepareVpn() throws Exception {
        // Session and base are captured before the request so the checks after it can detect that
        // either changed meanwhile.
        JSONObject session = session();
        String base = base();
        JSONObject response = request("POST", "vpn/config", new JSONObject()
                .put("device_id", deviceId()), token());
        // The server must echo this install's device id; token() has already thrown 401 if no
        // session existed.
        if (session == null || !base.equals(base())
                || !deviceId().equals(response.optString("device_id")))
            throw new IOException();
        // With the reality flag on, a second profile is fetched; it must be for country "nl", echo
        // the device id and not be expired, and RealityProfile.parse runs on it before it is
        // stored.
        if (context.getSharedPreferences("transport", Context.MODE_PRIVATE)
                .getBoolean("reality", false)) {
            JSONObject reality = request("POST", "vpn/reality", new JSONObject()
                    .put("device_id", deviceId()), session.getString("token"));
            if (!"nl".equals(reality.optString("country"))
                    || !deviceId().equals(reality.optString("device_id"))
                    || reality.getLong("expires_at") <= System.currentTimeMillis() / 1000)
                throw new IOException();
            RealityProfile.parse(reality.getJSONObject("profile"));
            response.put("reality", reality.getJSONObject("profile"));
            // The saved config expires with the earlier of the two, e.g. 1000 and 900 give 900.
            response.put("expires_at", Math.min(response.getLong("expires_at"),
                    reality.getLong("expires_at")));
        }
        // Holds the cancellation object's monitor across check and save, so both happen as one
        // step relative to other code locking that object.
        if (cancellation != null) synchronized (cancellation) {
            cancellation.check();
            savePrepared(response, session, base);
        } else savePrepared(response, session, base);
    }

    private void savePrepared(JSONObject response, JSONObject session,
                              String base) throws Exception {
        JSONObject current = session();
        // The token captured before the requests must still be the current one; otherwise the
        // config would be saved for a replaced or ended login.
        if (current == null || !session.getString("token")
                .equals(current.getString("token"))) throw new IOException();
        ManagedConfigStore.save(context, response, session, base);
    }

    public JSONObject servers() throws Exception {
        return request("GET", "vpn/servers", null, token());
    }

    /** Measures download speed in Mbit/s over a two MiB download. */
    public double speedTest() throws Exception {
        // Uses its own connection rather than request, so there is no cancellation hook,
        // physical-network routing or 32 KiB cap.
        URL u = new URL(validateBase(base()) + "/api/v1/vpn/speed-test");
        HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        c.setReadTimeout(15000);
        c.setUseCaches(false);
        c.setRequestProperty("Authorization", "Bearer " + token());
        // Identity encoding keeps the counted bytes equal to the 2097152 payload bytes.
        c.setRequestProperty("Accept-Encoding", "identity");
        // The clock starts before the response code is read, so connection setup and headers count
        // toward the time.
        long start = System.nanoTime();
        try {
            if (c.getResponseCode() != 200
                    || !"application/octet-stream".equals(c.getContentType())
                    || c.getContentLengthLong() != 2097152)
                throw new IOException("Тест недоступен. Нужна активная подписка; "
                        + "не чаще двух тестов в минуту.");
            long total = 0;
            try (InputStream s = c.getInputStream()) {
                byte[] buffer = new byte[32768];
                for (int n; (n = s.read(buffer)) != -1;) {
                    total += n;
                    // More than 2 MiB or more than 15 seconds since start aborts the test.
                    if (total > 2097152
                            || System.nanoTime() - start > 15_000_000_000L)
                        throw new IOException("Тест прерван.");
                }
            }
            if (total != 2097152) throw new IOException(
                    "Тест завершён не полностью.");
            double seconds = (System.nanoTime() - start) / 1_000_000_000.0;
            // For example 2097152 bytes in 2.0 seconds gives 16777216 bits / 2 / 1,000,000, about
            // 8.39 Mbit/s.
            return total * 8.0 / seconds / 1_000_000.0;
        } finally {
            c.disconnect();
        }
    }

    public void nameDevice(String id, String name) throws Exception {
        request("POST", "vpn/device-name", new JSONObject()
                .put("device_id", id).put("name", name), token());
    }

    /** Names this device after its model when the server has no name for it, replacing unusual characters. */
    public void nameThisDeviceIfMissing() {
        // Any failure, including a missing session or network error, is ignored so this never
        // throws.
        try {
            JSONArray devices = devices().getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.getJSONObject(i);
                if (deviceId().equals(d.optString("device_id"))
                        && d.optString("name").isEmpty()) {
                    // Characters other than letters, digits and " .()·_-" become spaces, and the
                    // result is cut to 40 characters.
                    String model = "Android · " + Build.MODEL;
                    StringBuilder safe = new StringBuilder();
                    for (char c : model.toCharArray())
                        safe.append(Character.isLetterOrDigit(c)
                                || " .()·_-".indexOf(c) >= 0 ? c : ' ');
                    String clean = safe.toString();
                    nameDevice(deviceId(),
                            clean.substring(0, Math.min(40, clean.length())));
                }
            }
        } catch (Exception ignored) {
        }
    }

    public JSONObject devices() throws Exception {
        return request("GET", "vpn/devices", null, token());
    }

    public JSONObject invitations() throws Exception {
        return request("GET", "sharing", null, token());
    }

    public JSONObject createInvitation() throws Exception {
        return request("POST", "sharing/create", new JSONObject(), token());
    }

    public JSONObject acceptInvitation(String code) throws Exception {
        // Drops the local VPN config after joining, then refresh reloads the user and
        // subscription.
        request("POST", "sharing/accept", new JSONObject()
                .put("code", code).put("device_id", deviceId()), token());
        ManagedConfigStore.clear(context);
        return refresh();
    }

    public JSONObject changeInvitation(String action, String id) throws Exception {
        // Only revoke, cancel and leave are allowed, since the action becomes part of the request
        // path.
        if (!action.equals("revoke") && !action.equals("cancel") && !action.equals("leave"))
            throw new IllegalArgumentException();
        request("POST", "sharing/" + action, new JSONObject().put("id", id), token());
        // Only leaving clears the local VPN config; revoke and cancel just reload the account.
        if (action.equals("leave")) ManagedConfigStore.clear(context);
        return refresh();
    }

    public void revokeDevice(String id) throws Exception {
        request("POST", "vpn/revoke", new JSONObject()
                .put("device_id", id), token());
        // The local config is dropped only when the revoked device is this install.
        if (id.equals(deviceId())) ManagedConfigStore.clear(context);
    }

    public void restoreDevice(String id) throws Exception {
        request("POST", "vpn/restore", new JSONObject()
                .put("device_id", id), token());
        if (id.equals(deviceId())) ManagedConfigStore.clear(context);
    }

    public boolean deviceBlocked() throws Exception {
        // A reply without blocked_devices counts as not blocked.
        JSONArray devices = devices().optJSONArray("blocked_devices");
        if (devices == null) return false;
        for (int i = 0; i < devices.length(); i++)
            if (deviceId().equals(devices.getJSONObject(i).optString("device_id")))
                return true;
        return false;
    }

    /**
     * status is 0 for a missing address, 401 for no session, and the HTTP code for server replies.
     */
    public static final class ApiException extends Exception {
        public final int status;
        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
