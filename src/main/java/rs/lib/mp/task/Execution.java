/*
 * Runs a callback's run step on a shared pool of daemon worker threads, then posts its finish step
 * to the thread controller. The volatile cancel flag is read on both threads before each step, so
 * cancelling can skip the run, the finish or both. An instance starts once.
 */
package rs.lib.mp.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.lib.mp.thread.ThreadController;

/**
 * One run of an ExecutionCallback: onRun on a worker thread, then onFinished posted back to the
 * thread controller. After cancel() the finish is not delivered.
 */
public final class Execution {
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Execution");
        t.setDaemon(true);
        return t;
    });
    private final ExecutionCallback callback;
    private ThreadController threadController;
    private volatile boolean isCancelled;
    private boolean isStarted;

    public Execution(ExecutionCallback callback) {
        this.callback = callback;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    public void setThreadController(ThreadController threadController) {
        this.threadController = threadController;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void start() {
        if (isStarted) {
            throw new IllegalStateException("Execution already started");
        }
        isStarted = true;
        // Read once at start, so the controller must be set before start; a later change does not
        // redirect this run.
        final ThreadController controller = threadController;
        WORKERS.execute(() -> {
            if (!isCancelled) {
                callback.notifyRun();
            }
            controller.post(() -> {
                if (!isCancelled) {
                    callback.notifyFinished();
                }
            });
        });
    }

    public void cancel() {
        isCancelled = true;
    }
}
