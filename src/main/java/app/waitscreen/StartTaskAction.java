/*
 * Starts its task only if it has neither finished nor begun running, so a repeated or late
 * invocation cannot start it twice; StartTaskRunnable runs it on the task's own thread controller.
 */
package app.waitscreen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.task.Task2;

final class StartTaskAction extends Lambda implements Function0 {
    final Task2 task;

    StartTaskAction(Task2 task) {
        super(0);
        this.task = task;
    }

    @Override
    public Object invoke() {
        invokeBody();
        return Unit.INSTANCE;
    }

    public final void invokeBody() {
        if (!this.task.isFinished() && !this.task.isRunning()) {
            this.task.start();
        }
    }
}
