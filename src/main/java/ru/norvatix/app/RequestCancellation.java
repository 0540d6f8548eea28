/*
 * Lets one thread cancel a request that another thread runs: the worker attaches a close action,
 * and cancel marks the request cancelled and runs that action.
 */
package ru.norvatix.app;

import java.io.InterruptedIOException;

public final class RequestCancellation {
    private Runnable close;
    private boolean cancelled;

    public synchronized boolean cancelled() { return cancelled; }
    public synchronized void check() throws InterruptedIOException {
        if (cancelled) throw new InterruptedIOException("Cancelled");
    }
    public synchronized void attach(Runnable close) throws InterruptedIOException {
        check(); this.close = close;
    }
    public synchronized void detach() { close = null; }
    public void cancel() {
        Runnable action;
        synchronized (this) {
            cancelled = true; action = close; close = null;
        }
        // The action runs on a new thread outside the lock, so cancel returns without waiting for
        // it.
        if (action != null) new Thread(action, "enot-cancel-request").start();
    }
}
