/*
 * Finish handler that a server inference task started from prepared JPEG bytes registers once.
 * Unless that task was cancelled, it passes the task's status and mask bytes to the owning task,
 * or has the owner log the task's error when no mask came back.
 */
package app.obrorio.inference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import app.obrorio.ObroRioInferenceServerTask;

import rs.lib.mp.event.LibEvent;

final class BytesInferenceListener extends Lambda implements Function1 {
    final ObroRioInferenceServerTask task;
    final ObroRioInferenceTask owner;

    @Override
    public Object invoke(Object o) {
        invoke((LibEvent) o);
        return Unit.INSTANCE;
    }

    public final void invoke(LibEvent event) {
        if (task.isCancelled()) {
            return;
        }
        byte[] bytes = task.getMaskBytes();
        if (bytes == null) {
            ObroRioInferenceTask.handleInferenceError(owner, task);
        } else {
            ObroRioInferenceTask.handleInferenceResult(owner, task.getInferenceStatus(), bytes);
        }
    }

    BytesInferenceListener(ObroRioInferenceServerTask task, ObroRioInferenceTask owner)
    {
        // Lambda(1) records that this function takes exactly one argument, the finish event.
        super(1);
        this.task = task;
        this.owner = owner;
    }
}
