/*
 * Carries one pointer input event as a LibEvent of type "RsEvent". An integer action code, global
 * coordinates and a timestamp are fixed at construction, and the object also holds mutable
 * dispatch state. Subclasses supply per-pointer data through the abstract index-based getters.
 * isDown, isMove and isUp classify the action code, while pressed and dragging record gesture
 * state that isActive combines. The platform event object is attached afterwards with
 * setNativeEvent and must be set before getNativeEvent is read.
 */
package rs.lib.mp.display;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.event.LibEvent;

public abstract class AbstractEvent extends LibEvent {
    public AbstractEvent(int type, float globalX, float globalY, long timestamp) {
        super("RsEvent");
        this.type = type;
        this.globalX = globalX;
        this.globalY = globalY;
        this.timestamp = timestamp;
    }

    private final int type;

    public final int getType() {
        return this.type;
    }

    public Object nativeEvent;

    /**
     * Throws an uninitialized-property exception instead of returning null when setNativeEvent has
     * not stored a value yet.
     */
    public final Object getNativeEvent() {
        Object nativeEvent = this.nativeEvent;
        if (nativeEvent != null) return nativeEvent;
        Intrinsics.throwUninitializedPropertyAccessException("nativeEvent");
        throw null;
    }

    private final float globalX;

    public final float getGlobalX() {
        return this.globalX;
    }

    private final float globalY;

    public final float getGlobalY() {
        return this.globalY;
    }

    private PointF dispatchTarget;

    public DisplayObject displayObject;

    private final long timestamp;

    private boolean pressed;

    private boolean dragging;

    /**
     * Codes 0 and 5 count as down, 1, 3 and 6 as up (isUp) and 2 as move (isMove); any other code
     * matches none of the three.
     */
    public final boolean isDown() {
        return this.type == 0 || this.type == 5;
    }

    /**
     * True while either flag is set, e.g. pressed false and dragging true gives true.
     */
    public final boolean isActive() {
        return this.pressed || this.dragging;
    }

    public abstract int getActionIndex();

    public abstract int getPointerCount();

    public abstract float getPointerX(int index);

    public abstract float getPointerY(int index);

    public abstract int getPointerTypeAt(int index);

    public abstract int getPointerIdAt(int index);

    public final boolean getPressed() {
        return this.pressed;
    }

    public final boolean isPressed() {
        return this.pressed;
    }

    public final boolean isMove() {
        return this.type == 2;
    }

    public final boolean isUp() {
        return this.type == 1 || this.type == 3 || this.type == 6;
    }

    public final boolean isDragging() {
        return this.dragging;
    }

    public final void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public final void setDispatchTarget(PointF pointF) {
        this.dispatchTarget = pointF;
    }

    public final void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean handled;

    public final void setNativeEvent(Object value) {
        this.nativeEvent = value;
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
