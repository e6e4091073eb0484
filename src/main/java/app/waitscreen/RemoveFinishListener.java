/*
 * Listener that removes itself from its task's finish signal when that signal fires, so it reacts
 * to one event only.
 */
package app.waitscreen;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.task.Task2;

public final class RemoveFinishListener implements LibEventListener<LibEvent> {
    final Task2 task;

    RemoveFinishListener(Task2 task) {
        this.task = task;
    }

    @Override
    public void onEvent(LibEvent libEvent) {
        this.task.onFinishSignal.remove(this);
    }
}
