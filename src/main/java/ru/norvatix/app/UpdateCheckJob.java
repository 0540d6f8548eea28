/*
 * Runs a scheduled update check on its own thread over the job's network, then reports completion
 * on the main thread unless the job was stopped in the meantime.
 */
package ru.norvatix.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

public final class UpdateCheckJob extends JobService {
    private volatile Thread worker;
    private volatile int generation;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // When the claim is refused, the job ends at once with no work.
        if (!DailyUpdates.claim(this)) return false;
        int current = ++generation;
        worker = new Thread(() -> {
            try {
                UpdateClient.check(this, parameters.getNetwork());
            } catch (Exception ignored) {
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                // onStopJob bumps generation, so a late completion from an interrupted run never
                // calls jobFinished for a stopped job.
                if (generation == current) {
                    worker = null;
                    // false asks the scheduler not to reschedule; a failed check is simply
                    // ignored.
                    jobFinished(parameters, false);
                }
            });
        }, "enot-update-check");
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        generation += 1;
        Thread work = worker;
        worker = null;
        if (work != null) work.interrupt();
        // Returning false means the stopped job is not retried.
        return false;
    }
}
