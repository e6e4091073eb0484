/*
 * Supplies, through its shared INSTANCE, a new EventFlow on each invoke; Box hands it to a lazy
 * delegate, so the after-layout event object is only built when first read.
 */
package rs.lib.mp.layout.box;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;

final class AfterLayoutEventFactory extends Lambda<EventFlow<LibEvent>> implements Function0<EventFlow<LibEvent>> {
    public static final AfterLayoutEventFactory INSTANCE = new AfterLayoutEventFactory();

    AfterLayoutEventFactory() {
        super(0);
    }

    @Override
    public final EventFlow<LibEvent> invoke() {
        return new EventFlow<>(false, 1, null);
    }
}
