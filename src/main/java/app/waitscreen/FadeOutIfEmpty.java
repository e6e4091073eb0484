/*
 * Zero-argument callback at the end of the deferred fade-out chain: when the stage task queue runs
 * it, it starts the wait screen's fade-out with the controller's finish callback, but only if the
 * screen is not disposed and the watcher task has no children left.
 */
package app.waitscreen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FadeOutIfEmpty extends Lambda implements Function0 {
    final WaitScreenController controller;

    FadeOutIfEmpty(WaitScreenController waitScreenController) {
        super(0);
        this.controller = waitScreenController;
    }

    @Override
    public Object invoke() {
        invokeBody();
        return Unit.INSTANCE;
    }

    public final void invokeBody() {
        if (!this.controller.getWaitScreen().isDisposed() && WaitScreenController.getWatcherTask(this.controller).getChildren().size() == 0) {
            this.controller.getWaitScreen().fadeOut(WaitScreenController.getFinishCallback(this.controller));
        }
    }
}
