/*
 * Final entry points notifyRun and notifyFinished forward to the subclass hooks onRun and
 * onFinished.
 */
package rs.lib.mp.task;

public abstract class ExecutionCallback {
    protected abstract void onFinished();

    protected abstract void onRun();

    public final void notifyFinished() {
        onFinished();
    }

    public final void notifyRun() {
        onRun();
    }
}
