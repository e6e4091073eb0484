/*
 * Routes pointer events from the stage into the display tree. A press picks the topmost visible
 * hit, climbs to its nearest interactive ancestor or the stage, and captures it; while the
 * recorded pointer matches, later events go to that target until an ending type clears the
 * capture. Each routed event is first given to the shared event flow, then bubbles up interactive
 * ancestors. Hit tests map the point through each object's inverted world transform.
 */
package rs.lib.mp.display;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.device2.DeviceMetrics;

public class PointerDispatcher {
    private final Stage stage;

    /**
     * Listeners here see every routed event before any display object does.
     */
    private EventFlow<LibEvent> eventDispatcher = new EventFlow<>();

    private DisplayObject pressTarget;
    /**
     * -1 means no press is captured.
     */
    private int pressPointerId = -1;
    /**
     * Set on each down event and cleared on up, so movement is always measured from the latest
     * press.
     */
    private PointF dragOrigin;

    public PointerDispatcher(Stage stage) {
        this.stage = stage;
    }

    /**
     * Returns the first match in a depth-first, topmost-first search, so the deepest qualifying
     * object under the point wins.
     */
    private final DisplayObject findHitTarget(DisplayObject obj, float x, float y, boolean insideInteractive) {
        DisplayObjectContainer container;
        DisplayObject target;
        if (!obj.isVisible()) return null;

        // Children are searched first, topmost child first. Below an interactive
        // ancestor (other than the stage), texture sprites count as hits even when
        // they are not interactive themselves.
        if (obj instanceof DisplayObjectContainer) {
            container = (DisplayObjectContainer)obj;
            for (int i = container.getChildren().size() - 1; i >= 0; i --) {
                target = findHitTarget(container.getChildAt(i), x, y, obj.isInteractive() && obj != stage || insideInteractive);
                if (target != null) {
                    return target;
                }
            }
        }

        // An object with no hit child qualifies only if interactive, or a texture sprite below an
        // interactive ancestor.
        if (!obj.isInteractive() && !(insideInteractive && obj instanceof TextureSprite)) return null;
        if (!hitTestPoint(obj, x, y)) return null;

        return obj;
    }

    /**
     * Unlike findHitTarget, ignores interactivity and succeeds on any visible descendant that
     * passes its hit test.
     */
    private final boolean hasHitInSubtree(DisplayObject obj, float x, float y) {
        if (obj == null || !obj.isVisible()) return false;
        if (hitTestPoint(obj, x, y)) return true;
        if (!(obj instanceof DisplayObjectContainer)) return false;
        DisplayObjectContainer container = (DisplayObjectContainer)obj;
        int len = container.getChildren().size();
        for (int i = 0; i < len; i++) {
            if (hasHitInSubtree(container.getChildAt(i), x, y)) return true;
        }
        return false;
    }

    private final void dispatchToPath(DisplayObject target, AbstractEvent event) {
        if (event.isDown()) {
            dragOrigin = new PointF(event.getGlobalX(), event.getGlobalY());
            event.setDispatchTarget(dragOrigin);
        }
        else if (dragOrigin != null) {
            float dx = event.getGlobalX() - dragOrigin.x;
            float dy = event.getGlobalY() - dragOrigin.y;
            // Both flags compare movement since the press against the device touch slop.
            event.setPressed(Math.abs(dx) > DeviceMetrics.getTouchSlop());
            event.setDragging(Math.abs(dy) > DeviceMetrics.getTouchSlop());
        }
        event.displayObject = target;
        eventDispatcher.dispatch(event);
        var obj = target;
        while (obj != null) {
            // Non-interactive ancestors are passed through without receiving the event.
            if (obj.isInteractive()) {
                event.handled = false;
                event.displayObject = obj;
                obj.setHit(hasHitInSubtree(obj, event.getGlobalX(), event.getGlobalY()));
                obj.motion(event);
                // Bubbling continues only while each handler marks the event handled.
                if (!event.handled) break;
            }
            obj = obj.parent;
        }
        if (event.isUp()) dragOrigin = null;
    }

    /**
     * Example: scale 2 with tx 10 gives det 1/4, ia 0.5 and itx -5, so global x 30 maps to local
     * 10.
     */
    private final boolean hitTestPoint(DisplayObject obj, float x, float y) {
        if (!obj.wantHitTest()) return false;
        float[] m = obj.getWorldTransform();
        float a = m[0];
        float b = m[1];
        float tx = m[2];
        float c = m[3];
        float d = m[4];
        float ty = m[5];
        // A singular transform gives infinite or NaN local coordinates rather than throwing.
        float det = 1.0f / (a * d - c * b);
        float ia = d * det;
        float ib = -b * det;
        float itx = (b * ty - d * tx) * det;
        float ic = -c * det;
        float id = a * det;
        float ity = (-a * ty + c * tx) * det;
        float localX = ia * x + ib * y + itx;
        float localY = ic * x + id * y + ity;
        return obj.hitTest(localX, localY);
    }

    public final DisplayObject pick(float x, float y) {
        return findHitTarget(stage, x, y, false);
    }

    public final EventFlow<LibEvent> getEventDispatcher() {
        return eventDispatcher;
    }

    public final void onPointerEvent(AbstractEvent rsEvent, long timestamp) {
        int type = rsEvent.getType();
        int pointerId = rsEvent.getPointerCount();
        int pressId = pressPointerId;

        // Capture applies only when a press is recorded and the pointer id at that index equals
        // the value just read.
        boolean pressMatchesPointer = pressId != -1
                && rsEvent.getPointerIdAt(pressId) == pointerId;

        // Types 0 and 5 start a new press, so they never go to a previous capture.
        if (type != 0 && type != 5) {
            // Fall back to the stage when the press target was disconnected from
            // the display tree mid-gesture.
            if (pressTarget != null && pressTarget.getStage() == null) {
                pressTarget = stage;
            }
            DisplayObject captured = pressTarget;
            if (captured != null && pressMatchesPointer) {
                rsEvent.displayObject = captured;
                dispatchToPath(captured, rsEvent);
                // Types 1, 3 and 6 end the gesture, releasing capture after this final dispatch.
                if (type == 1 || type == 3 || type == 6) {
                    pressTarget = null;
                    pressPointerId = -1;
                }
                return;
            }
        }

        var target = pick(rsEvent.getGlobalX(), rsEvent.getGlobalY());
        while (target != null && !target.isInteractive()) {
            target = target.parent;
        }
        if (target == null) {
            target = stage;
        }
        if (type == 0 || type == 5) {
            pressTarget = target;
            pressPointerId = rsEvent.getPointerTypeAt(0);
            target.setHit(true);
        }
        DisplayObject current = pressTarget;
        // Without a capture, only events landing on the stage itself are dispatched; others are
        // dropped.
        if (current == null && target != stage) {
            return;
        }
        // For a new press, current is the target just captured.
        dispatchToPath(current != null ? current : target, rsEvent);
    }
}
