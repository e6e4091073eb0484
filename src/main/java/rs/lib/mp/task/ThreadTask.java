/*
 * Runs doRun through an Execution and then ends the task on its thread controller. doStart builds
 * the Execution with a callback: onRun calls doRun, and onFinished calls done, or passes on an
 * error that errorFinish stored during the run to Task2.errorFinish. errorFinish is overridden so
 * that reporting an error only records it.
 */
package rs.lib.mp.task;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.RsError;

public abstract class ThreadTask extends rs.lib.mp.task.Task2 {
    private RsError pendingError;
    private boolean wasDoneCalled;
    public rs.lib.mp.task.Execution execution;

    public abstract void doRun();

    private final void threadRun() {
        doRun();
    }

    @Override // rs.lib.mp.task.Task2
    protected void doCancel() {
        // Valid only on the owning thread; Task2.cancel reposts itself there before reaching
        // doCancel.
        getThreadController().checkThread();
        getExecution().cancel();
    }

    @Override // rs.lib.mp.task.Task2
    protected void doStart() {
        getThreadController().checkThread();
        setExecution(new rs.lib.mp.task.Execution(new rs.lib.mp.task.ExecutionCallback() {
            @Override // rs.lib.mp.task.ExecutionCallback
            protected void onFinished() {
                // After a cancel the task must not report a result, so the callback stops here.
                if (ThreadTask.this.isCancelled()) {
                    return;
                }
                RsError error = ThreadTask.this.pendingError;
                if (error == null) {
                    ThreadTask.this.wasDoneCalled = true;
                    ThreadTask.this.done();
                    return;
                }
                // super is required here: this class's errorFinish only records the error, so
                // calling it would never end the task.
                ThreadTask.super.errorFinish(error);
            }

            @Override // rs.lib.mp.task.ExecutionCallback
            protected void onRun() {
                ThreadTask.this.threadRun();
            }
        }));
        // Set before start so the execution already has the task's thread controller when it
        // begins.
        getExecution().setThreadController(getThreadController());
        getExecution().start();
    }

    // Errors reported from the worker thread are kept until the execution finishes.
    @Override // rs.lib.mp.task.Task2
    public void errorFinish(RsError error) {
        Intrinsics.checkNotNullParameter(error, "error");
        this.pendingError = error;
    }

    public final rs.lib.mp.task.Execution getExecution() {
        rs.lib.mp.task.Execution execution = this.execution;
        if (execution != null) {
            return execution;
        }
        Intrinsics.throwUninitializedPropertyAccessException("execution");
        throw null;
    }

    public final void setExecution(rs.lib.mp.task.Execution execution) {
        Intrinsics.checkNotNullParameter(execution, "<set-?>");
        this.execution = execution;
    }
}
