package ru.norvatix.app;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Runs one internet test at a time on a worker and publishes its progress and its result, or the
 * message for the user, through the ui executor, the way UpdateSession does for updates.
 */
final class InternetTestSession {
    interface Backend {
        String run(RequestCancellation cancellation, Progress progress) throws Exception;
        void close();
    }

    interface Progress { void update(String text); }
    interface Observer { void changed(State state); }

    /** A failure whose message is shown to the user as it is. */
    static final class UserMessage extends Exception {
        UserMessage(String message) { super(message); }
    }

    static final class State {
        final boolean busy;
        final String text;
        /** The finished report, or null while running, after a failure or a cancel. */
        final String report;
        State(boolean busy, String text, String report) {
            this.busy = busy;
            this.text = text;
            this.report = report;
        }
    }

    private final Backend backend;
    private final ExecutorService worker;
    private final Executor ui;
    private Observer observer;
    private State state = new State(false, "", null);
    private RequestCancellation running;
    private boolean closed;

    InternetTestSession(Backend backend, ExecutorService worker, Executor ui) {
        this.backend = backend;
        this.worker = worker;
        this.ui = ui;
    }

    synchronized void attach(Observer next) {
        if (closed) return;
        observer = next;
        publish();
    }

    synchronized State state() { return state; }

    private void publish() {
        ui.execute(() -> {
            synchronized (this) {
                if (!closed && observer != null) observer.changed(state);
            }
        });
    }

    private synchronized void set(RequestCancellation owner, State next) {
        // A cancelled or replaced run reports nothing more.
        if (closed || running != owner) return;
        if (!next.busy) running = null;
        state = next;
        publish();
    }

    synchronized void start() {
        if (closed || state.busy) return;
        RequestCancellation cancellation = new RequestCancellation();
        running = cancellation;
        state = new State(true, "Готовим проверку…", null);
        publish();
        worker.execute(() -> {
            try {
                String report = backend.run(cancellation,
                        text -> set(cancellation, new State(true, text, null)));
                set(cancellation, new State(false, report, report));
            } catch (UserMessage e) {
                set(cancellation, new State(false, e.getMessage(), null));
            } catch (Exception e) {
                set(cancellation, new State(false, cancellation.cancelled()
                        ? "Проверка остановлена."
                        : "Проверка не удалась. Проверь подключение и повтори тест.", null));
            }
        });
    }

    void cancel() {
        RequestCancellation current;
        synchronized (this) {
            current = running;
            if (current == null) return;
            running = null;
            state = new State(false, "Проверка остановлена.", null);
            publish();
        }
        current.cancel();
    }

    void close() {
        cancel();
        synchronized (this) {
            closed = true;
            observer = null;
        }
        worker.shutdownNow();
        backend.close();
    }
}
