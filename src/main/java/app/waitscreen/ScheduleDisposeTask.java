/*
 * First link of the deferred fade-out chain: when the stage task queue runs it, it adds a
 * ScheduleFadeOut to the same queue, which in turn adds FadeOutIfEmpty, so the empty-watcher check
 * is deferred through the queue twice more.
 */
package app.waitscreen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.stage.StageTaskQueue;

final class ScheduleDisposeTask extends Lambda implements Function0 {
    final WaitScreenController controller;
    final StageTaskQueue queue;

    ScheduleDisposeTask(StageTaskQueue stageTaskQueue, WaitScreenController waitScreenController) {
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
        this.queue.add(new ScheduleFadeOut(this.queue, this.controller));
    }
}
