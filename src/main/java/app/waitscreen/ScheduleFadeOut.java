/*
 * Second link of the deferred fade-out chain: when the stage task queue runs it, it adds a
 * FadeOutIfEmpty for the same controller, one more queue step before the watcher task is checked
 * for children.
 */
package app.waitscreen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.stage.StageTaskQueue;

final class ScheduleFadeOut extends Lambda implements Function0 {
    final WaitScreenController controller;
    final StageTaskQueue queue;

    ScheduleFadeOut(StageTaskQueue stageTaskQueue, WaitScreenController waitScreenController) {
        super(0);
        this.queue = stageTaskQueue;
        this.controller = waitScreenController;
    }

    @Override
    public Object invoke() {
        invokeBody();
        return Unit.INSTANCE;
    }

    public final void invokeBody() {
        this.queue.add(new FadeOutIfEmpty(this.controller));
    }
}
