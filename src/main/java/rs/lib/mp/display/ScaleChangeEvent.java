/*
 * Immutable LibEvent of type "RsScaleChangeEvent" describing one scale change. It holds the
 * pointer event that caused it, a focus point, the scale factor and how many pointers took part,
 * all fixed in the constructor.
 */
package rs.lib.mp.display;

import rs.lib.mp.event.LibEvent;

public final class ScaleChangeEvent extends LibEvent {
    public ScaleChangeEvent(AbstractEvent sourceEvent, float focusX, float focusY, float scaleFactor, int pointerCount) {
        super("RsScaleChangeEvent");
        this.sourceEvent = sourceEvent;
        this.focusX = focusX;
        this.focusY = focusY;
        this.scaleFactor = scaleFactor;
        this.pointerCount = pointerCount;
    }

    private final AbstractEvent sourceEvent;

    private final float focusX;

    private final float focusY;

    private final float scaleFactor;

    private final int pointerCount;

    public final int getPointerCount() {
        return this.pointerCount;
    }

    public final float getFocusX() {
        return this.focusX;
    }

    public final float getScaleFactor() {
        return this.scaleFactor;
    }

    public final AbstractEvent getSourceEvent() {
        return this.sourceEvent;
    }
}
