/*
 * Runs a task's work on a supplied Executor and reports success back on the task's own thread
 * controller. doStart hands a prebuilt runnable to the executor. That runnable skips a cancelled
 * task, calls doRun, and then posts a callback that calls done unless the task has already
 * finished. Subclasses store their output with setResult inside doRun, and callers read it with
 * getResult once the task finishes.
 */
package rs.lib.mp.task;

import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.ThreadRunnable;

public abstract class ExecutorTask<T> extends Task2 {
    private final Executor executor;
    private Runnable onExecute;
    private T result;

    public ExecutorTask(Executor executor) {
        super();
        Intrinsics.checkNotNullParameter(executor, "executor");
        this.executor = executor;
        this.onExecute = new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                ExecutorTask.executeTask(ExecutorTask.this);
            }
        };
    }

    // Runs on the executor, then reports completion on the task's thread.
    private static final void executeTask(final ExecutorTask executorTask) {
        Intrinsics.checkNotNullParameter(executorTask, "executorTask");
        if (executorTask.isCancelled()) {
            return;
        }
        executorTask.doRun();
        executorTask.getThreadController().post(new ThreadRunnable() {
            @Override
            public void run() {
                // A cancel may have finished the task while doRun was running, and calling done on
                // a finished task would be reported as a double finish.
                if (executorTask.isFinished()) {
                    return;
                }
                executorTask.done();
            }
        });
    }

    protected abstract void doRun();

    @Override // rs.lib.mp.task.Task2
    protected void doStart() {
        this.executor.execute(this.onExecute);
    }

    public final Executor getExecutor() {
        return this.executor;
    }

    public final T getResult() {
        return this.result;
    }

    public final void setResult(T result) {
        this.result = result;
    }
}
