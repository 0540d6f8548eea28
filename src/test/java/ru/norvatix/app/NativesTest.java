/*
 * Checks the REALITY core and its request type through the `renreNo` binding while a real
 * `NorvaTixService` is running. `offMain` runs startup on a worker thread and keeps the main
 * looper moving, so the binding can complete. Startup failures come back as
 * `RealityStartupFailure` wrapped in `ExecutionException`, and the tests read its code from there.
 * `profile()` supplies a valid profile, which `RulesTest` also uses.
 */
package ru.norvatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renreNo.RunXrayRequest;
import stubs.Host;
import stubs.StubNetworks;

@RunWith(RobolectricTestRunner.class)
public class NativesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    /**
     * Every field here passes `RealityProfile.parse`. Tests break one field at a time to reach
     * each rejection.
     */
    static JSONObject profile() throws Exception {
        return new JSONObject().put("server", ConfigStore.host("nl")).put("port", 443)
                .put("uuid", "123e4567-e89b-12d3-a456-426614174000").put("server_name", "www.probe-server.example")
                .put("public_key", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").put("short_id", "abcd")
                .put("flow", "xtls-rprx-vision");
    }

    /** Runs work off the main thread while the main looper delivers the service binding. */
    static <T> T offMain(Callable<T> work) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // The task throws inside the future. `result.get()` then rethrows it as
            // `ExecutionException`, and the tests unwrap that with `getCause()`.
            Future<T> result = worker.submit(work);
            while (!result.isDone()) {
                // If the main looper were not idled while the worker blocks, callbacks posted to
                // it would never run and `isDone()` would stay false. Each pass idles the looper
                // and then sleeps 20 ms.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return result.get();
        } finally {
            worker.shutdown();
        }
    }

    private ParcelFileDescriptor tunnel() throws Exception {
        // A temporary file opened read-write stands in for the tun device's descriptor.
        File tun = File.createTempFile("tun", ".dev");
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Test
    public void requestKeepsItsJson() {
        RunXrayRequest first = new RunXrayRequest(), second = new RunXrayRequest();
        first.setXrayJson("{\"log\":{}}");
        second.setXrayJson("{\"log\":{}}");
        assertEquals("{\"log\":{}}", first.getXrayJson());
        // Equality and `hashCode` follow the stored JSON, so equal strings give equal requests and
        // a changed string breaks equality.
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        second.setXrayJson("{}");
        assertNotEquals(first, second);
    }

    @Test
    public void realityCoreStartsThroughBoundServiceAndProtectsItsSocket() throws Exception {
        NorvaTixService vpn = Robolectric.setupService(NorvaTixService.class);
        // The service's `protect` is passed in as the socket-protection callback. This lets the
        // test see whether the core protected its socket.
        RealityCore core = new RealityCore(app, vpn::protect);
        offMain(() -> { core.start(tunnel(), profile()); return null; });
        assertTrue(core.alive());
        assertEquals(SocketProtectionEvidence.ACCEPTED_ONLY, core.socketProtectionState());
        core.close();

        // The flag is static, so the `finally` block resets it even when the assertion fails.
        // Otherwise later tests would see every protect call refused.
        StubNetworks.refuseProtect = true;
        RealityCore refused = new RealityCore(app, vpn::protect);
        try {
            offMain(() -> { refused.start(tunnel(), profile()); return null; });
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            assertEquals(RealityStartupFailure.NATIVE_PERMISSION, ((RealityStartupFailure) e.getCause()).code);
        } finally {
            StubNetworks.refuseProtect = false;
        }
        // After the refusal, the core's record must show only a rejected protect call.
        assertEquals(SocketProtectionEvidence.REJECTED_ONLY, refused.socketProtectionState());
    }

    @Test
    public void brokenProfileIsProfileInvalid() throws Exception {
        // The callback always accepts. Any failure must therefore come from the profile, where
        // port 8443 is refused at the profile stage.
        RealityCore core = new RealityCore(app, descriptor -> true);
        try {
            offMain(() -> { core.start(tunnel(), profile().put("port", 8443)); return null; });
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            RealityStartupFailure failure = (RealityStartupFailure) e.getCause();
            assertEquals(RealityStartupFailure.PROFILE_INVALID, failure.code);
            assertEquals("reality_stage_profile", failure.stageId);
        }
    }
}
