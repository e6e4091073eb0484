/*
 * Runnable for the wait screen's thread controller that shows its task on the controller again, on
 * the instant path, unless the task has finished by the time it runs.
 */
package app.waitscreen;

import rs.lib.mp.ThreadRunnable;
import rs.lib.mp.task.Task2;

public final class RestartTaskRunnable implements ThreadRunnable {
    final WaitScreenController controller;
    final Task2 task;

    RestartTaskRunnable(Task2 task, WaitScreenController controller) {
        this.task = task;
        this.controller = controller;
    }

    @Override
    public void run() {
        if (!this.task.isFinished()) {
            this.controller.showTask(this.task, true);
        }
    }
}
