/*
 * Holds an integer counter and fires changedSignal each time setValue stores a different value;
 * setting the same value again fires nothing.
 */
package app.landscape.region.context;

import rs.lib.mp.event.EventFlow;

public final class LandscapeCounter {
    private int value;
    public EventFlow<Object> changedSignal = new EventFlow<>(false, 1, null);

    public final int getValue() {
        return this.value;
    }

    public final void setValue(int newValue) {
        if (this.value == newValue) {
            return;
        }
        this.value = newValue;
        EventFlow<Object> eventFlow = this.changedSignal;
        EventFlow.dispatch$default(eventFlow, null, 1, null);
    }
}
