/*
 * Talks to the account server's update endpoints: check asks whether a release newer than the
 * installed version code exists and stores its version code, and download streams the APK to a
 * .part file. Before the .part file is renamed into place, download checks its size and SHA-256
 * and stores the digest. verifyApk later re-hashes the file, requires that stored digest and this
 * app's package name, and returns the archive's version code. So verifyApk passes only after a
 * download that finished with matching checks.
 */
package ru.norvatix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.IntConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Releases from the account server: the check, the download into file(), and the checks of the
 * downloaded APK. What the last check found is kept, so the home screen can tell of a newer
 * version.
 */
final class UpdateClient {
    /**
     * The message for every server-side failure, shown to the user as it is.
     */
    private static final String SERVER_MESSAGE =
            "Сервер обновлений не ответил. Проверь HTTPS-адрес сервера аккаунтов и интернет.";

    private UpdateClient() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    private static HttpsURLConnection open(Context context, String path, Network network)
            throws Exception {
        // The base is validated on every request, so a changed base address applies at once.
        URL url = new URL(AccountApi.validateBase(new AccountApi(context).base()) + path);
        HttpsURLConnection c = (HttpsURLConnection) (network != null
                ? network.openConnection(url) : url.openConnection());
        // Redirects are not followed, so every request stays on the validated base.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        // Identity encoding keeps the content length equal to the bytes read, which download
        // compares with the release size.
        c.setRequestProperty("Accept-Encoding", "identity");
        return c;
    }

    static JSONObject check(Context context) throws Exception {
        return check(context, null);
    }

    static JSONObject check(Context context, Network network) throws Exception {
        HttpsURLConnection c = open(context, "/api/v1/app/update?version_code="
                + installed(context), network);
        try {
            if (c.getResponseCode() != 200) throw new IOException(SERVER_MESSAGE);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1;) {
                    // The release JSON may be at most 32768 bytes; a longer body is refused as a
                    // server failure.
                    if (bytes.size() + n > 32768) throw new IOException(SERVER_MESSAGE);
                    bytes.write(buffer, 0, n);
                }
            }
            JSONObject release = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // Stores the release's version code, or 0 when none is available, so newerKnown
            // compares against 0.
            prefs(context).edit().putLong("latest_version_code", release.optBoolean("available")
                    ? release.optLong("version_code") : 0).apply();
            return release;
        } finally {
            c.disconnect();
        }
    }

    /** Whether the last check found a version above the installed one. */
    static boolean newerKnown(Context context) {
        try {
            // Any failure to read the installed version is answered with false.
            return prefs(context).getLong("latest_version_code", 0) > installed(context);
        } catch (Exception e) {
            return false;
        }
    }

    static long installed(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return info.getLongVersionCode();
    }

    static File file(Context context) {
        return new File(context.getFilesDir(), "updates/enot-update.apk");
    }

    /** Downloads the release into file(); a file of another size or digest is refused. */
    static void download(Context context, JSONObject release, IntConsumer percent) throws Exception {
        long size = release.getLong("size");
        String digest = release.getString("sha256");
        File target = file(context), part = new File(target.getPath() + ".part");
        target.getParentFile().mkdirs();
        // Removes the old file and its digest before downloading, so verifyApk fails until this
        // download completes.
        target.delete();
        prefs(context).edit().remove("downloaded_sha256").commit();
        HttpsURLConnection c = open(context, "/api/v1/app/update/apk?version_code="
                + release.getLong("version_code"), null);
        try {
            // The server must announce exactly the size that the release promised.
            if (c.getResponseCode() != 200 || c.getContentLengthLong() != size)
                throw new IOException(SERVER_MESSAGE);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            long done = 0;
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1;) {
                    // Checked per buffer, so interrupting the thread stops the download with this
                    // message.
                    if (Thread.interrupted()) throw new IOException("Загрузка остановлена.");
                    done += n;
                    // Stops as soon as more bytes than promised arrive.
                    if (done > size) throw new IOException(SERVER_MESSAGE);
                    out.write(buffer, 0, n);
                    sha.update(buffer, 0, n);
                    // For example, size 200 with 50 bytes done gives 50 * 100 / 200 = 25 percent.
                    // The product is a long.
                    percent.accept((int) (done * 100 / size));
                }
            }
            if (done != size || !hex(sha.digest()).equalsIgnoreCase(digest))
                throw new IOException("Загруженный файл повреждён. Скачай обновление ещё раз.");
            // The rename happens only after both checks pass, so the target path never holds a
            // partly downloaded or mismatching file.
            if (!part.renameTo(target)) throw new IOException(SERVER_MESSAGE);
            // Stored in lowercase, matching hex, so verifyApk can compare with plain equals.
            prefs(context).edit().putString("downloaded_sha256", digest.toLowerCase()).commit();
        } finally {
            // Runs on every path; after a successful rename the .part file no longer exists.
            part.delete();
            c.disconnect();
        }
    }

    /** The archive's version code; throws unless it is this app and the release downloaded. */
    static long verifyApk(Context context, File apk) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(apk)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1;) sha.update(buffer, 0, n);
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        // The file's digest must equal the one stored by download, and its package must be this
        // app.
        if (!hex(sha.digest()).equals(prefs(context).getString("downloaded_sha256", ""))
                || info == null || !context.getPackageName().equals(info.packageName))
            throw new IOException("Файл обновления не прошёл проверку. Скачай обновление ещё раз.");
        return info.getLongVersionCode();
    }

    /**
     * Two lowercase hex digits per byte.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
