package ru.norvatix.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;

import org.json.JSONObject;

/**
 * The signed-in session. It holds a bearer token, so it is kept encrypted like the VPN config.
 */
final class AccountStore {
    private AccountStore() {}

    private static File file(Context context) {
        return new File(context.getNoBackupFilesDir(), "account.enc");
    }

    /** A missing or unreadable session reads as none. */
    static JSONObject load(Context context) {
        try {
            return new JSONObject(ConfigStore.loadProtected(file(context)));
        } catch (Exception ignored) {
            return null;
        }
    }

    static void save(Context context, JSONObject session) throws Exception {
        ConfigStore.saveProtected(file(context), session.toString());
    }

    static void clear(Context context) {
        new AtomicFile(file(context)).delete();
    }
}
