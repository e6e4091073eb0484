/*
 * Task whose start work is handed to an optional listener. Without a listener, doStart does
 * nothing, so the task stays running until done or cancel is called.
 */
package rs.lib.mp.task;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ListenerTask extends rs.lib.mp.task.Task2 {
    private Listener listener;

    public interface Listener {
        void onStart(ListenerTask listenerTask);
    }

    public ListenerTask(Listener listener) {
        this.listener = listener;
    }

    public ListenerTask() {
        this(null, 1, null);
    }

    @Override // rs.lib.mp.task.Task2
    protected void doStart() {
        Listener listener = this.listener;
        if (listener == null) {
            return;
        }
        listener.onStart(this);
    }

    public ListenerTask(Listener listener, int mask, DefaultConstructorMarker marker) {
        // Bit 1 of mask swaps the given listener for null, which is how the no-argument
        // constructor builds a task without a listener.
        this((mask & 1) != 0 ? null : listener);
    }
}
