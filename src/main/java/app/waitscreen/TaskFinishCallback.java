/*
 * Runs when the wait screen's fade-in for one task completes, whatever the success flag says. If
 * the task is neither cancelled nor finished, it joins the watcher task and is started unless
 * already running, and a screen that is not fully opaque at that moment is logged as unexpected.
 * Whenever the watcher then has no children, the screen fades out with the controller's finish
 * callback.
 */
package app.waitscreen;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.task.Task2;

import rs.lib.mp.Logger;

import yo.lib.gl.ui.screen.wait.WaitScreen;

public final class TaskFinishCallback implements WaitScreen.FinishCallback {
    final WaitScreenController controller;
    final Task2 task;

    TaskFinishCallback(Task2 task, WaitScreenController controller) {
        this.task = task;
        this.controller = controller;
    }

    @Override
    public void onFinish(boolean success) {
        boolean opaque = true;
        if (!this.task.isCancelled() && !this.task.isFinished()) {
            if (this.controller.getWaitScreen().getAlpha() != 1.0f) {
                opaque = false;
            }
            if (!opaque) {
                Logger.logUnexpected(Intrinsics.stringPlus("unexpected condition, this.name=", this.controller.name));
            }
            WaitScreenController.getWatcherTask(this.controller).add(this.task);
            if (!this.task.isRunning()) {
                this.task.start();
            }
        }
        if (WaitScreenController.getWatcherTask(this.controller).getChildren().size() == 0) {
            this.controller.getWaitScreen().fadeOut(WaitScreenController.getFinishCallback(this.controller));
        }
    }
}
