/*
 * Persists one server configuration, fixed to the nl country and its known host, in a file in the
 * app's no-backup directory, wrapped in an envelope that binds it to the user id, API base,
 * sharing membership and expiry at save time. Every read goes through read, which rejects the file
 * unless the current account session still matches all of those, so load and reality throw and
 * available returns false once the user, service or membership changes or the expiry passes.
 */
package ru.norvatix.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;

import org.json.JSONObject;

public final class ManagedConfigStore {
    private static File file(Context context) {
        return new File(context.getNoBackupFilesDir(), "account-nl-conf.enc");
    }

    public static void clear(Context context) {
        new AtomicFile(file(context)).delete();
    }

    public static void save(
            Context context, JSONObject item, JSONObject session, String apiUrl)
            throws Exception {
        if (!"nl".equals(item.getString("country")))
            throw new IllegalArgumentException("Неизвестный сервер");
        var config = item.getString("config");
        // The config must parse and name exactly the host expected for nl, so a config pointing
        // elsewhere is never written.
        var parsed = EnotConfig.parse(config);
        if (!ConfigStore.host("nl").equals(parsed.endpointHost))
            throw new IllegalArgumentException("Неверный сервер подключения");
        var envelope = new JSONObject()
                .put("config", config)
                .put("expires_at", item.getLong("expires_at"))
                .put("user_id", session.getJSONObject("user").getString("id"))
                .put("api_url", apiUrl)
                .put("access_group", accessGroup(session));
        // The reality object is parsed first so an invalid profile aborts the save instead of
        // being stored.
        if (item.has("reality")) {
            RealityProfile.parse(item.getJSONObject("reality"));
            envelope.put("reality", item.getJSONObject("reality"));
        }
        ConfigStore.saveProtected(file(context), envelope.toString());
    }

    /**
     * expires_at is in Unix seconds and is compared with the current milliseconds divided by 1000;
     * an envelope without access_group reads as empty and matches only a session with no sharing
     * membership.
     */
    private static JSONObject read(Context context) throws Exception {
        var envelope = new JSONObject(ConfigStore.loadProtected(file(context)));
        var api = new AccountApi(context);
        var session = api.session();
        if (session == null
                || !ApiEndpoints.sameService(envelope.getString("api_url"), api.base())
                || !envelope.getString("user_id").equals(
                        session.getJSONObject("user").getString("id"))
                || !envelope.optString("access_group", "").equals(
                        accessGroup(session))
                || envelope.getLong("expires_at")
                        <= System.currentTimeMillis() / 1000)
            throw new IllegalStateException("Обнови подписку и подключение");
        return envelope;
    }

    private static String accessGroup(JSONObject session) {
        var sharing = session.optJSONObject("sharing");
        return sharing == null ? "" : sharing.optString("membership_id", "");
    }

    public static boolean available(Context context) {
        try {
            read(context);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static JSONObject reality(Context context) throws Exception {
        var profile = read(context).getJSONObject("reality");
        RealityProfile.parse(profile);
        return profile;
    }

    public static String load(Context context) throws Exception {
        return read(context).getString("config");
    }
}
