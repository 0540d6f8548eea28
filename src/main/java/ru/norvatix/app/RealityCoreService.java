/*
 * Runs the Xray core inside this bound service, controlled only through raw binder transactions
 * from processes with the same uid. A START transaction carries the tunnel descriptor, a protector
 * binder and a JSON profile. The service then stops any earlier core, reports each startup stage
 * to the protector, builds the Xray config from the profile, registers socket-protection callbacks
 * and calls runXray. The fields tunnel, protector and started are changed only under lock. A
 * startup failure is reported to the protector as a classified code before the process kills
 * itself: the exception's own RealityStartupFailure code, NATIVE_LOAD_FAILED for a LinkageError,
 * PROFILE_INVALID for JSON or argument errors during the profile stage, otherwise UNKNOWN.
 */
package ru.norvatix.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;

import renreNo.RenreNo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound service that runs the Xray core through RenreNo, driven only by binder transactions from
 * processes with this app's uid.
 */
public final class RealityCoreService extends Service {
    /**
     * Interface descriptor that both this service and the protector write and enforce on every
     * transaction.
     */
    static final String TOKEN = "ru.norvatix.reality.core.v1";
    /**
     * START, STOP and PID arrive here; PROTECT and START_STAGE are sent outward to the protector
     * binder.
     */
    static final int START = 1, STOP = 2, PID = 3, PROTECT = 4, START_STAGE = 5;
    /**
     * Serialises START, STOP and onDestroy so that two cores or two tunnels never overlap.
     */
    private final Object lock = new Object();
    private final Binder binder = new Binder() { protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // The descriptor query is answered before the uid check, so any process can read it; every
        // other code needs the same uid and a matching token.
        if (code == IBinder.INTERFACE_TRANSACTION) { reply.writeString(TOKEN); return true; } if (Binder.getCallingUid() != android.os.Process.myUid()) throw new SecurityException(); data.enforceInterface(TOKEN);
        if (code == PID) { reply.writeNoException(); reply.writeInt(android.os.Process.myPid()); return true; }
        if (code == STOP) { synchronized (lock) { stopCore(); } reply.writeNoException(); return true; }
        // Any code other than START that is not handled above falls through to Binder's default
        // handling.
        if (code != START) return super.onTransact(code, data, reply, flags);
        // The read order must match the caller's write order exactly: file descriptor first, then
        // the protector binder, then the profile string.
        ParcelFileDescriptor fd = ParcelFileDescriptor.CREATOR.createFromParcel(data); IBinder protector = data.readStrongBinder(); String json = data.readString();
        // stage tells which startup step failed; profile errors are only reported for the first one
        synchronized (lock) { int stage = RealityStartupFailure.PROFILE; try { stopCore(); tunnel = fd; RealityCoreService.this.protector = protector; protector.linkToDeath(() -> android.os.Process.killProcess(android.os.Process.myPid()), 0); if (!signal(RealityStartupFailure.PROFILE)) throw new RealityStartupFailure(RealityStartupFailure.CANCELLED); JSONObject cfg = RealityProfile.parse(new JSONObject(json)).config(fd.getFd()); stage = RealityStartupFailure.NATIVE_LOAD; if (!signal(RealityStartupFailure.NATIVE_LOAD)) throw new RealityStartupFailure(RealityStartupFailure.CANCELLED); RenreNo.registerDialerController(value -> protectSocket(value)); RenreNo.registerListenerController(value -> protectSocket(value)); stage = RealityStartupFailure.NATIVE_START; if (!signal(RealityStartupFailure.NATIVE_START)) throw new RealityStartupFailure(RealityStartupFailure.CANCELLED); invoke("runXray", new JSONObject().put("xrayJson", cfg.toString())); started = true; reply.writeNoException(); reply.writeInt(1); return true; }
        catch (Throwable e) { int failure = e instanceof RealityStartupFailure ? ((RealityStartupFailure)e).code : e instanceof LinkageError ? RealityStartupFailure.NATIVE_LOAD_FAILED : stage == RealityStartupFailure.PROFILE && (e instanceof JSONException || e instanceof IllegalArgumentException) ? RealityStartupFailure.PROFILE_INVALID : RealityStartupFailure.UNKNOWN; try { signal(failure); } catch (Throwable ignored) {} android.os.Process.killProcess(android.os.Process.myPid()); throw new RemoteException("Резервное ядро не запустилось"); } }
    }}; private ParcelFileDescriptor tunnel; private IBinder protector; private boolean started;

    /**
     * Sends a stage or failure code to the protector and returns true only if the protector
     * replies 1. An unknown code, a missing protector or any exception yields false, which START
     * treats as cancellation.
     */
    private boolean signal(int code) { if (!RealityStartupFailure.isStage(code) && !RealityStartupFailure.isFailure(code)) return false; IBinder binder = protector; if (binder == null) return false; Parcel data = Parcel.obtain(), reply = Parcel.obtain(); try { data.writeInterfaceToken(TOKEN); data.writeInt(code); if (!binder.transact(START_STAGE, data, reply, 0)) return false; reply.readException(); return reply.readInt() == 1; } catch (Exception ignored) { return false; } finally { data.recycle(); reply.recycle(); } }

    /**
     * Values outside 0..Integer.MAX_VALUE are rejected before the int cast. fromFd sends a
     * duplicate that try-with-resources closes, so the native socket itself stays open.
     */
    private boolean protectSocket(long value) { if (value < 0 || value > Integer.MAX_VALUE) return false; IBinder binder = protector; if (binder == null) return false; Parcel data = Parcel.obtain(), reply = Parcel.obtain(); try (ParcelFileDescriptor duplicate = ParcelFileDescriptor.fromFd((int)value)) { data.writeInterfaceToken(TOKEN); duplicate.writeToParcel(data, 0); if (!binder.transact(PROTECT, data, reply, 0)) return false; reply.readException(); return reply.readInt() == 1; } catch (Exception ignored) { return false; } finally { data.recycle(); reply.recycle(); } }
    /**
     * Wraps the call as apiVersion 3 with method and payload. A response without success true
     * becomes a RealityStartupFailure classified from its error string, or from null when no error
     * is given.
     */
    private static void invoke(String method, JSONObject payload) throws Exception { JSONObject response = new JSONObject(RenreNo.invoke(new JSONObject().put("apiVersion", 3).put("method", method).put("payload", payload).toString())); if (!response.optBoolean("success")) throw new RealityStartupFailure(RealityStartupFailure.classifyNative(response.optString("error", null))); }
    /**
     * stopXray is called only after a successful start, and its errors are ignored so cleanup
     * still runs. Clearing protector makes later signal and protectSocket calls return false.
     */
    private void stopCore() { if (started) { try { invoke("stopXray", new JSONObject()); } catch (Exception | LinkageError ignored) {} } started = false; protector = null; if (tunnel != null) { try { tunnel.close(); } catch (IOException ignored) {} finally { tunnel = null; } } }
    @Override public IBinder onBind(Intent intent) { return binder; }
    /**
     * The service is not restarted after the system kills it; it is driven only through binding.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) { return START_NOT_STICKY; }
    /**
     * Takes the lock so that teardown cannot interleave with a START in progress.
     */
    @Override public void onDestroy() { synchronized (lock) { stopCore(); } super.onDestroy(); }
}
