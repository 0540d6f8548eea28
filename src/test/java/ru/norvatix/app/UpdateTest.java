/*
 * Checks the update flow against the stub account server: the update check, the download, the
 * integrity check and the install handoff, plus the daily background job. Flags the server reads
 * are static, so `tearDown` restores them and the install permission. `downloaded()` takes an
 * `UpdateActivity` through check and download. It returns whether the download succeeded or
 * failed, so both the install test and the refusal test can use it.
 */
package ru.norvatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.AccountServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    @After
    public void tearDown() {
        AccountServer.damagedRelease = false;
        // Install permission lives on the shadow package manager. Resetting it keeps a granted
        // permission from reaching the next test.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    static Button button(UpdateActivity activity, String label) {
        return ScreenTest.find(activity.getWindow().getDecorView(), Button.class, label);
    }

    private UpdateActivity downloaded() throws Exception {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // The download button becomes enabled only once the check has found version 1.1.
        assertTrue(Host.await(10000, () -> button(activity, "Скачать новую версию").isEnabled()));
        assertNotNull(ScreenTest.find(activity.getWindow().getDecorView(), TextView.class, "Есть новая версия 1.1"));
        button(activity, "Скачать новую версию").performClick();
        // It waits for either the finished text or the retry text ("ещё раз."), so a damaged
        // download also returns here.
        assertTrue(Host.await(10000, () -> ScreenTest.find(activity.getWindow().getDecorView(), TextView.class, "Загрузка завершена") != null
                || ScreenTest.find(activity.getWindow().getDecorView(), TextView.class, "ещё раз.") != null));
        return activity;
    }

    @Test
    public void checkDownloadAndInstall() throws Exception {
        UpdateActivity activity = downloaded();
        assertTrue(button(activity, "Установить обновление").isEnabled());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        button(activity, "Установить обновление").performClick();
        // With install permission granted, the tap must start `ACTION_INSTALL_PACKAGE` on the
        // provider's content URI.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri apk = install.getData();
        assertEquals("content://ru.norvatix.app.updates/apk/enot-update.apk", apk.toString());
        // The provider is created under the URI's authority so the resolver can open the URI. The
        // bytes read must equal the downloaded file.
        Robolectric.buildContentProvider(UpdateProvider.class).create("ru.norvatix.app.updates");
        try (InputStream in = app.getContentResolver().openInputStream(apk)) {
            assertArrayEquals(Files.readAllBytes(UpdateClient.file(app).toPath()), in.readAllBytes());
        }
        assertEquals(2, UpdateClient.verifyApk(app, UpdateClient.file(app)));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        button(activity, "Установить обновление").performClick();
        // Without permission a dialog opens first. Its positive button must lead to the
        // unknown-sources settings screen.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void damagedDownloadIsRefused() throws Exception {
        AccountServer.damagedRelease = true;
        UpdateActivity activity = downloaded();
        assertNotNull(ScreenTest.find(activity.getWindow().getDecorView(), TextView.class, "повреждён"));
        assertFalse(button(activity, "Установить обновление").isEnabled());
        // A damaged download must be deleted, not just blocked, so nothing can install it later.
        assertFalse(UpdateClient.file(app).exists());
    }

    @Test
    public void dailyJobIsScheduledAndClaimedOncePerDay() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Opening the home screen schedules the job.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(DailyUpdates.JOB));
        assertTrue(Host.runJob(DailyUpdates.JOB));
        assertTrue(Host.await(10000, () -> UpdateClient.newerKnown(app)));
        // The first run claims the day and finds the newer version. A second run on the same day
        // returns false.
        assertFalse(Host.runJob(DailyUpdates.JOB));
    }
}
