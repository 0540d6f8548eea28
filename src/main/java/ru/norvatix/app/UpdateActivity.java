/*
 * Screen where the user checks for, downloads and installs an app update. The work and its state
 * live in an UpdateSession that survives configuration changes through
 * onRetainNonConfigurationInstance; onStart attaches paint as its observer, onStop detaches it,
 * and onDestroy closes it only when the screen is really going away. paint turns each published
 * state into status text and button enablement, and install hands the downloaded file to the
 * system installer through the content URI that UpdateProvider serves.
 */
package ru.norvatix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class UpdateActivity extends Activity {

    /**
     * Main-thread handler; its post method becomes the session's UI executor, so state callbacks
     * run where views may be touched.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView status;
    private Button check;
    private Button download;
    private Button install;
    private UpdateSession session;
    /**
     * Parsed from the state's release string; null whenever no update is offered or the string
     * cannot be parsed.
     */
    private JSONObject release;
    private boolean busy;

    /**
     * Converts density-independent pixels to pixels, e.g. 20 at density 2.75 gives 55.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private Button button(String text, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setOnClickListener(click);
        return b;
    }

    private void message(String text) {
        new AlertDialog.Builder(this)
                .setTitle("Обновление Енота")
                .setMessage(text)
                .setPositiveButton("Понятно", null)
                .show();
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Non-null only when a previous instance of this screen returned its session during a
        // configuration change.
        Object retained = getLastNonConfigurationInstance();
        session = retained instanceof UpdateSession
                ? (UpdateSession) retained
                : createSession(getApplicationContext(), ui);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.rgb(16, 20, 25));
        // Padding is the base margin plus the system bars, so content stays clear of them;
        // returning the insets unchanged leaves them available to other views.
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            int left, top, right, bottom;
            // From Android R on, typed insets also include the display cutout; older versions use
            // the system-window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = safe.left; top = safe.top; right = safe.right; bottom = safe.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(dp(20) + left, dp(20) + top, dp(20) + right, dp(16) + bottom);
            return insets;
        });

        TextView title = new TextView(this);
        title.setText("Обновление Енот VPN");
        title.setTextColor(Color.WHITE);
        title.setTextSize(25);
        content.addView(title);

        status = new TextView(this);
        status.setTextColor(Color.rgb(183, 197, 212));
        status.setTextSize(16);
        status.setPadding(0, dp(18), 0, dp(18));
        content.addView(status);

        TextView help = new TextView(this);
        help.setText("""
                1. Дождись проверки новой версии.
                2. Нажми «Скачать новую версию».
                3. После загрузки нажми «Установить обновление».
                Удалять Енота не нужно: аккаунт и настройки сохранятся.""");
        help.setTextColor(Color.WHITE);
        help.setTextSize(15);
        content.addView(help);

        check = button("Проверить ещё раз", v -> check());
        content.addView(check);
        download = button("Скачать новую версию", v -> download());
        // Download and install start disabled; paint enables them once the session reports a
        // release or a ready file.
        download.setEnabled(false);
        content.addView(download);
        install = button("Установить обновление", v -> install());
        install.setEnabled(false);
        content.addView(install);
        content.addView(button("Назад", v -> finish()));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(content);
        setContentView(scroll);
        // Asks for insets now so the padding listener runs for the first layout.
        content.requestApplyInsets();

        // Paints the current state at once instead of waiting for the session's first asynchronous
        // publish.
        paint(session.state());
        // Only a newly created session starts a check; a retained one keeps its state and any
        // running task.
        if (retained == null) session.check();
    }

    /**
     * Builds a session over UpdateClient using the application context, so a session retained
     * across recreations does not hold on to one screen; the single-thread executor runs check and
     * download one after another.
     */
    private static UpdateSession createSession(Context app, Handler ui) {
        return new UpdateSession(new UpdateSession.Backend() {
            @Override
            public UpdateSession.Result check() throws Exception {
                JSONObject latest = UpdateClient.check(app);
                // An update is offered only when the server flags it and its version code is above
                // the installed one.
                boolean available = latest.optBoolean("available")
                        && latest.optLong("version_code") > UpdateClient.installed(app);
                // A null release string later makes paint disable the download button.
                return new UpdateSession.Result(available ? latest.toString() : null,
                        available
                                ? "Есть новая версия " + latest.optString("version_name") +
                                ". Нажми «Скачать новую версию».\n" + latest.optString("notes")
                                : "У тебя последняя опубликованная версия.");
            }

            @Override
            public void download(String updateJson, UpdateSession.Progress progress) throws Exception {
                UpdateClient.download(app, new JSONObject(updateJson), progress::changed);
            }

            @Override
            public boolean ready() {
                // The file counts as ready only if it exists and the value verifyApk returns
                // exceeds the installed version; any exception means not ready.
                try {
                    return UpdateClient.file(app).exists()
                            && UpdateClient.verifyApk(app, UpdateClient.file(app)) > UpdateClient.installed(app);
                } catch (Exception ignored) {
                    return false;
                }
            }
        }, Executors.newSingleThreadExecutor(), ui::post);
    }

    /**
     * Runs on the main thread for every published state; the isDestroyed guard stops updates to
     * views of a finished screen.
     */
    private void paint(UpdateSession.State state) {
        if (isDestroyed()) return;
        busy = state.busy;
        status.setText(state.message);
        try {
            release = state.release == null ? null : new JSONObject(state.release);
        } catch (Exception ignored) {
            release = null;
        }
        check.setEnabled(!busy);
        download.setEnabled(!busy && release != null);
        // Check is blocked while busy, download also needs a release, install also needs a
        // verified file.
        install.setEnabled(!busy && state.ready);
    }

    private String error(Exception e) {
        // IOException messages are shown as they are; anything else gets the generic connection
        // hint.
        return e instanceof IOException && e.getMessage() != null
                ? e.getMessage()
                : "Не удалось получить обновление. Проверь HTTPS-адрес сервера и интернет.";
    }

    private void check() {
        session.check();
    }

    private void download() {
        session.download();
    }

    private void install() {
        // Ignores taps while a check or download is running so the file is not installed
        // mid-write.
        if (session.state().busy) return;
        try {
            // Re-verifies the file right before installing; a failure lands in the catch and is
            // shown as a dialog.
            UpdateClient.verifyApk(this, UpdateClient.file(this));
            PackageManager packages = getPackageManager();
            // Without permission to install packages the user is sent to the per-app settings page
            // and must tap install again afterwards.
            if (!packages.canRequestPackageInstalls()) {
                new AlertDialog.Builder(this)
                        .setMessage("Разреши установку обновлений из Енота в настройках Android. Затем вернись и нажми «Установить обновление» ещё раз.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Открыть настройки", (dialog, which) -> startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName()))))
                        .show();
                return;
            }
            // Must match exactly the authority and path UpdateProvider accepts, otherwise the
            // provider throws SecurityException.
            Uri apk = Uri.parse("content://" + getPackageName() + ".updates/apk/enot-update.apk");
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(apk, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("Енот VPN", apk));
            startActivity(intent);
        } catch (Exception e) {
            message(error(e));
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return session;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attaching publishes the current state right away, so changes made while stopped are
        // shown.
        session.attach(this::paint);
    }

    @Override
    protected void onStop() {
        session.detach();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // During a configuration change the session is handed to the next instance and must stay
        // open.
        if (!isChangingConfigurations()) session.close();
        super.onDestroy();
    }
}
