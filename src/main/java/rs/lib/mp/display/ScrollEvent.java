/*
 * Immutable LibEvent of type "RsScrollEvent" bundling the pointer event being handled, two further
 * pointer events passed in by the producer, and the x and y scroll distances. All fields are final
 * and set only in the constructor.
 */
package rs.lib.mp.display;

import rs.lib.mp.event.LibEvent;

public final class ScrollEvent extends LibEvent {

    private final AbstractEvent sourceEvent;

    private final AbstractEvent firstEvent;

    private final AbstractEvent secondEvent;

    private final float distanceX;

    private final float distanceY;

    public ScrollEvent(AbstractEvent sourceEvent, AbstractEvent firstEvent, AbstractEvent secondEvent, float distanceX, float distanceY) {
        super("RsScrollEvent");
        this.sourceEvent = sourceEvent;
        this.firstEvent = firstEvent;
        this.secondEvent = secondEvent;
        this.distanceX = distanceX;
        this.distanceY = distanceY;
    }

    public final float getDistanceX() {
        return this.distanceX;
    }

    public final float getDistanceY() {
        return this.distanceY;
    }

    public final AbstractEvent getSecondEvent() {
        return this.secondEvent;
    }

    public final AbstractEvent getSourceEvent() {
        return this.sourceEvent;
    }
}
