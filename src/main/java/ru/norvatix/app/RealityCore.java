/*
 * Starts and supervises a bound service that runs the tunnel core, handing it the local tunnel
 * descriptor, a callback binder and a JSON configuration. start binds and waits for the
 * connection, then on the calls executor asks the service for its process id and sends the start
 * transaction; on any failure or timeout it closes everything and throws RealityStartupFailure.
 * While running, the service calls back into callback to have sockets protected and to report
 * startup stages. close may run from any thread, and start rechecks the volatile closed flag
 * between steps so an interrupted start ends as CANCELLED.
 */
package ru.norvatix.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

final class RealityCore implements AutoCloseable {
    interface Protector { boolean protect(int descriptor); }

    private final Context context;
    private final Protector protector;
    /**
     * Released by a connection, binding death, a null binding or close, so start waits at most 10
     * seconds and wakes early when closed.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    private final ExecutorService calls = Executors.newCachedThreadPool();
    private final RealityStartupFailure.Signals startup =
            new RealityStartupFailure.Signals();
    private final SocketProtectionEvidence socketProtection =
            new SocketProtectionEvidence();
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name,
                                                 IBinder service) {
            // A binder arriving after close or after the binding died is dropped, so start sees
            // null and fails.
            if (!closed && !dead) remote = service;
            connected.countDown();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            dead = true;
            remote = null;
        }
        @Override public void onBindingDied(ComponentName name) {
            dead = true;
            remote = null;
            connected.countDown();
        }
        // A null binding leaves remote null, which start reports as BIND_FAILED.
        @Override public void onNullBinding(ComponentName name) {
            connected.countDown();
        }
    };
    private final Binder callback = new Binder() {
        @Override protected boolean onTransact(
                int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code != RealityCoreService.PROTECT
                    && code != RealityCoreService.START_STAGE)
                return super.onTransact(code, data, reply, flags);
            // Only calls from this app's own uid are served, and the interface token is checked
            // before any data is read.
            if (Binder.getCallingUid() != android.os.Process.myUid())
                throw new SecurityException();
            data.enforceInterface(RealityCoreService.TOKEN);
            if (code == RealityCoreService.START_STAGE) {
                // The stage number is recorded in startup, and the service is told whether it was
                // accepted; after close every stage is refused.
                boolean accepted = !closed && startup.accept(data.readInt());
                reply.writeNoException();
                reply.writeInt(accepted ? 1 : 0);
                return true;
            }
            boolean protectedSocket = false;
            try {
                try (var descriptor = ParcelFileDescriptor.CREATOR.createFromParcel(
                        data)) {
                    protectedSocket = !closed
                            && protector.protect(descriptor.getFd());
                } catch (IOException ignored) {
                }
                reply.writeNoException();
                reply.writeInt(protectedSocket ? 1 : 0);
            } catch (Throwable failure) {
                socketProtection.record(false);
                throw failure;
            }
            socketProtection.record(protectedSocket);
            return true;
        }
    };
    private ParcelFileDescriptor tunnel;
    private volatile IBinder remote;
    /**
     * Written on the executor thread once the service reports its process id; close reads it to
     * kill that process when it is not this one.
     */
    private volatile int pid = -1;
    private volatile boolean closed;
    private volatile boolean dead;
    private boolean bound;

    RealityCore(Context context, Protector protector) {
        this.context = context;
        this.protector = protector;
    }

    void start(ParcelFileDescriptor local, JSONObject configuration)
            throws RealityStartupFailure {
        try {
            synchronized (this) {
                // A core that is already closed still takes ownership of local and closes it.
                if (closed) {
                    try { local.close(); } catch (IOException ignored) {}
                    throw new RealityStartupFailure(RealityStartupFailure.CANCELLED);
                }
                tunnel = local;
                try {
                    bound = context.bindService(
                            new Intent(context, RealityCoreService.class),
                            connection, Context.BIND_AUTO_CREATE);
                } catch (RuntimeException exception) {
                    throw new RealityStartupFailure(RealityStartupFailure.BIND_FAILED);
                }
            }
            if (!bound) throw new RealityStartupFailure(RealityStartupFailure.BIND_FAILED);
            if (!connected.await(10, TimeUnit.SECONDS))
                throw new RealityStartupFailure(RealityStartupFailure.BIND_TIMEOUT);
            if (closed) throw new RealityStartupFailure(RealityStartupFailure.CANCELLED);
            if (remote == null) throw new RealityStartupFailure(RealityStartupFailure.BIND_FAILED);
            // Both transactions run on the executor so the 15-second get can bound them;
            // exceptions thrown inside, including RealityStartupFailure, arrive wrapped in
            // ExecutionException and reach the last catch.
            boolean started = calls.submit(() -> {
                var identification = Parcel.obtain();
                var identificationResponse = Parcel.obtain();
                try {
                    identification.writeInterfaceToken(
                            RealityCoreService.TOKEN);
                    if (!remote.transact(
                            RealityCoreService.PID,
                            identification, identificationResponse, 0))
                        throw new RealityStartupFailure(RealityStartupFailure.IPC_FAILED);
                    identificationResponse.readException();
                    pid = identificationResponse.readInt();
                    // If close ran while the id was being fetched, close saw no pid, so the
                    // service process is killed here instead.
                    if (closed) {
                        if (pid > 0 && pid != android.os.Process.myPid())
                            android.os.Process.killProcess(pid);
                        throw new RealityStartupFailure(RealityStartupFailure.CANCELLED);
                    }
                } finally {
                    identification.recycle();
                    identificationResponse.recycle();
                }
                var data = Parcel.obtain();
                var response = Parcel.obtain();
                try {
                    if (closed) throw new RealityStartupFailure(RealityStartupFailure.CANCELLED);
                    data.writeInterfaceToken(RealityCoreService.TOKEN);
                    local.writeToParcel(data, 0);
                    data.writeStrongBinder(callback);
                    data.writeString(configuration.toString());
                    if (!remote.transact(
                            RealityCoreService.START, data, response, 0))
                        return false;
                    response.readException();
                    return response.readInt() == 1;
                } finally {
                    data.recycle();
                    response.recycle();
                }
            }).get(15, TimeUnit.SECONDS);
            if (!started) throw startup.interrupted();
        } catch (RealityStartupFailure failure) {
            close();
            throw failure;
        } catch (TimeoutException exception) {
            // A timeout counts as CANCELLED if close raced it, otherwise START_TIMEOUT, tagged
            // with the current startup stage.
            var failure = new RealityStartupFailure(
                    closed ? RealityStartupFailure.CANCELLED : RealityStartupFailure.START_TIMEOUT,
                    startup.stage());
            close();
            throw failure;
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before closing so callers still see it.
            Thread.currentThread().interrupt();
            close();
            throw new RealityStartupFailure(RealityStartupFailure.CANCELLED, startup.stage());
        } catch (Exception exception) {
            var failure = closed
                    ? new RealityStartupFailure(RealityStartupFailure.CANCELLED, startup.stage())
                    : startup.interrupted();
            close();
            throw failure;
        }
    }

    /**
     * Reads remote once so a concurrent close that clears it cannot cause a null dereference
     * between the check and the liveness call.
     */
    boolean alive() { var current = remote;
        return !closed && !dead && current != null
                && current.isBinderAlive(); }

    int socketProtectionState() {
        return socketProtection.snapshot().state;
    }

    /**
     * Idempotent. The latch is released first so a waiting start wakes, then the tunnel is closed,
     * the service process killed, the binding dropped and executor work interrupted.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        connected.countDown();
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException ignored) {
            } finally { tunnel = null; }
        }
        if (pid > 0 && pid != android.os.Process.myPid())
            android.os.Process.killProcess(pid);
        if (bound) {
            try { context.unbindService(connection); }
            catch (IllegalArgumentException ignored) {}
            bound = false;
        }
        remote = null;
        calls.shutdownNow();
    }
}
