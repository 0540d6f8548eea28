package ru.norvatix.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

/** The daily update check in the background: its schedule, and one claimed run per day. */
final class DailyUpdates {
    static final int JOB = 1;

    private DailyUpdates() {}

    /** Schedules UpdateCheckJob once a day on any network, unless it is scheduled already. */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null || scheduler.getPendingJob(JOB) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, UpdateCheckJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(UpdateCadence.DAY)
                .build());
    }

    /** True at most once per UpdateCadence.due; the claim records the check. */
    static synchronized boolean claim(Context context) {
        SharedPreferences p = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (!UpdateCadence.due(now, p.getLong("last_check", 0))) return false;
        p.edit().putLong("last_check", now).commit();
        return true;
    }
}
