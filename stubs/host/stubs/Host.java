package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.norvatix.app.RealityCoreService;

/**
 * The host's part, for the tests and the start alike: the servers' stand-ins run, the physical
 * network has internet, and a bind to RealityCoreService reaches that service's real binder, as
 * on a device.
 */
public final class Host {
    private Host() {}

    public static Application start() throws Exception {
        Https.start();
        Application app = RuntimeEnvironment.getApplication();
        StubNetworks.physicalNetwork(app);
        RealityCoreService core = Robolectric.setupService(RealityCoreService.class);
        ComponentName name = new ComponentName(app, RealityCoreService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, core.onBind(new Intent().setComponent(name)));
        return app;
    }
}
