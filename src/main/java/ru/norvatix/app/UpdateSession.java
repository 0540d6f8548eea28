/*
 * Holds the state of the update flow apart from any screen: check and download run on the worker
 * executor, each change replaces an immutable State under the session lock, and publish forwards
 * it to the current observer on the UI executor. begin marks the session busy and refuses
 * overlapping work; finish clears busy and records the result. close is final: it detaches the
 * observer, interrupts the worker and makes all later state changes and publications do nothing.
 */
package ru.norvatix.app;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

final class UpdateSession {
    interface Backend {
        Result check() throws Exception;
        void download(String releaseJson, Progress progress) throws Exception;
        boolean ready();
    }

    /**
     * Progress receives raw percentages from the backend; the session clamps them to 0–100.
     */
    interface Progress { void changed(int percent); }
    interface Observer { void changed(State state); }

    static final class Result {
        final String release;
        final String message;
        Result(String release, String message) {
            this.release = release;
            this.message = message;
        }
    }

    /**
     * Immutable snapshot; busy blocks new work, ready enables installing, release is the offered
     * update as JSON or null.
     */
    static final class State {
        final boolean busy;
        final boolean ready;
        final String release;
        final String message;
        State(boolean busy, boolean ready, String release, String message) {
            this.busy = busy;
            this.ready = ready;
            this.release = release;
            this.message = message;
        }
    }

    private final Backend backend;
    private final ExecutorService worker;
    private final Executor ui;
    private Observer observer;
    /**
     * Until the first check finishes the user sees the checking message with nothing offered.
     */
    private State state = new State(false, false, null, "Проверяем новую версию…");
    private boolean closed;

    UpdateSession(Backend backend, ExecutorService worker, Executor ui) {
        this.backend = backend;
        this.worker = worker;
        this.ui = ui;
    }

    synchronized void attach(Observer next) {
        if (closed) return;
        observer = next;
        publish();
    }

    synchronized void detach() {
        observer = null;
    }

    synchronized State state() {
        return state;
    }

    private void publish() {
        // The lambda reads the state field when it runs, not when publish was called, so several
        // quick publishes may each deliver the newest state.
        ui.execute(() -> {
            synchronized (this) {
                // Closing may arrive between publication and dispatch. The UI
                // thread must not report into a destroyed Activity.
                if (!closed && observer != null) observer.changed(state);
            }
        });
    }

    private synchronized boolean begin(String message) {
        // Refusing while busy keeps a check and a download from overlapping; the release is kept
        // so a new check still shows it until it finishes.
        if (closed || state.busy) return false;
        state = new State(true, false, state.release, message);
        publish();
        return true;
    }

    private synchronized void finish(String release, String message, boolean ready) {
        if (closed) return;
        // ready is recomputed by the caller from the file on disk, so a finished download turns on
        // installing only after verification.
        state = new State(false, ready, release, message);
        publish();
    }

    private static String error(Exception e) {
        return e instanceof IOException && e.getMessage() != null
                ? e.getMessage()
                : "Не удалось получить обновление. Проверь HTTPS-адрес сервера и интернет.";
    }

    void check() {
        if (!begin("Проверяем новую версию…")) return;
        worker.execute(() -> {
            try {
                Result result = backend.check();
                finish(result.release, result.message, backend.ready());
            } catch (Exception e) {
                // A failed check drops the release, which disables downloading until a later check
                // succeeds.
                finish(null, error(e), backend.ready());
            }
        });
    }

    void download() {
        final String releaseJson;
        // The release is read and busy is set under one lock hold, so no other task can replace
        // the release in between; begin re-enters the same lock.
        synchronized (this) {
            if (closed || state.busy || state.release == null) return;
            releaseJson = state.release;
            if (!begin("Скачиваем…")) return;
        }
        worker.execute(() -> {
            try {
                backend.download(releaseJson, percent -> {
                    synchronized (UpdateSession.this) {
                        if (closed) return;
                        // Out-of-range values are clamped, e.g. 130 shows as 100 and −5 as 0.
                        int bounded = Math.max(0, Math.min(100, percent));
                        state = new State(true, false, releaseJson, "Загрузка: " + bounded + "%");
                        publish();
                    }
                });
                finish(releaseJson,
                        "Загрузка завершена. Нажми «Установить обновление», затем подтверди установку в окне Android. Настройки сохранятся.",
                        backend.ready());
            } catch (Exception e) {
                // A failed download keeps the release so the user can retry without checking
                // again.
                finish(releaseJson, error(e), backend.ready());
            }
        });
    }

    synchronized void close() {
        if (closed) return;
        closed = true;
        observer = null;
        // shutdownNow interrupts the running task; any finish it still reaches returns early
        // because closed is set.
        worker.shutdownNow();
    }
}
