/*
 * Runnable on the wait screen's thread that drops a cancelled task from the controller's watcher
 * task, or otherwise passes a StartTaskAction to the task's own thread controller through runNow
 * to start it.
 */
package app.waitscreen;

import rs.lib.mp.ThreadRunnable;
import rs.lib.mp.task.Task2;

public final class StartTaskRunnable implements ThreadRunnable {
    final WaitScreenController controller;
    final Task2 task;

    StartTaskRunnable(Task2 task, WaitScreenController controller) {
        this.task = task;
        this.controller = controller;
    }

    @Override
    public void run() {
        if (this.task.isCancelled()) {
            WaitScreenController.getWatcherTask(this.controller).remove(this.task);
        } else {
            this.task.getThreadController().runNow(new StartTaskAction(this.task));
        }
    }
}
