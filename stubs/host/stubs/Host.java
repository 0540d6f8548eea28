package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PersistableBundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part that Robolectric leaves out, for the tests and the start alike: the servers'
 * stand-ins run, the physical network has internet, services the app starts are started (one
 * instance each, destroyed once they stop themselves), and scheduled jobs are run, as Android
 * would.
 */
public final class Host {
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static int startId;

    private Host() {}

    public static Application start() throws Exception {
        Https.start();
        SERVICES.clear();
        StubNetworks.refuseProtect = false;
        Application app = RuntimeEnvironment.getApplication();
        StubNetworks.physicalNetwork(app);
        return app;
    }

    /** Starts what the app asked to start, and ends services that stopped themselves. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T services(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Class<? extends Service> service;
            try {
                service = Class.forName(name).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Intent start = intent;
            SERVICES.computeIfAbsent(name, n -> Robolectric.buildService(service, start).create())
                    .withIntent(intent).startCommand(0, ++startId);
        }
        SERVICES.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
        ServiceController<? extends Service> running = SERVICES.get(type.getName());
        return running == null ? null : (T) running.get();
    }

    /** Runs a scheduled job on the active network, as the scheduler would; false when it declined. */
    public static boolean runJob(int id) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(id);
        JobService service = (JobService) Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        return service.onStartJob(new JobParameters(null, null, id, new PersistableBundle(), null, null, 0,
                false, false, false, null, null, app.getSystemService(ConnectivityManager.class).getActiveNetwork()));
    }

    /** Lets the main looper run while waiting, up to the limit, for a condition. */
    public static boolean await(long millis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
