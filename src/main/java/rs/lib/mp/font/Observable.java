/*
 * Base class that gives subclasses a LibEvent listener flow; release does nothing here.
 */
package rs.lib.mp.font;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;

public class Observable {
    private final EventFlow<LibEvent> listeners = new EventFlow(false, 1, null);

    public final EventFlow<LibEvent> getListeners() {
        return this.listeners;
    }

    public void release() {
    }
}
