package stubs;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for binding the app's own services, which Robolectric never creates: a bind creates the
 * service and hands its real binder to the connection on the main thread, as on a device; the
 * unbind ends it, as the end of its process (RealityCore kills the core's) would.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class StubBinding extends ShadowContextImpl {
    private static final Map<ServiceConnection, ServiceController<? extends Service>> BOUND = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName name = intent.getComponent();
        Class<? extends Service> type;
        try {
            type = Class.forName(name.getClassName()).asSubclass(Service.class);
        } catch (Exception notOwn) {
            return super.bindService(intent, connection, flags);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            IBinder binder = service.get().onBind(intent);
            BOUND.put(connection, service);
            if (binder == null) connection.onNullBinding(name);
            else connection.onServiceConnected(name, binder);
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ServiceController<? extends Service> service = BOUND.remove(connection);
            if (service != null) service.destroy();
        });
    }
}
