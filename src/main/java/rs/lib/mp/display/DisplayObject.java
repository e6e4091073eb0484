package rs.lib.mp.display;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.thread.ThreadController;

/**
 * Node of the display tree: position, scale, rotation around a pivot, alpha, visibility, color
 * transform, clip rectangle and pointer handling. World values (transform, alpha, visibility)
 * combine the node's own values with those of its parents and are computed lazily; the
 * invalidate methods mark them stale.
 * <p>
 * Transforms are 3x3 row-major arrays (see {@link Matrices}): x' = m[0]*x + m[1]*y + m[2],
 * y' = m[3]*x + m[4]*y + m[5]. Color transforms hold 4 multipliers (r, g, b, a) followed by 4
 * offsets.
 */
public class DisplayObject {
    public String name;
    public DisplayObjectContainer parent;
    /**
     * Free slot for the owner of the object, e.g. the sprite tree keeps its node index here.
     */
    public Object data;
    /**
     * Drawn through the stencil buffer as the visible area of this object.
     */
    public DisplayObject mask;

    /**
     * Motion events that reach this object, see {@link #motion(AbstractEvent)}.
     */
    public final EventFlow<AbstractEvent> onMotion = new EventFlow<>();

    /**
     * Dispatched each time the object gets onto a stage, after {@link #doStageAdded()}.
     */
    private final EventFlow<Object> onAddedToStage = new EventFlow<>();

    protected boolean isRenderable = true;
    /**
     * When set, {@link #doUpdateTransform()} runs on every frame.
     */
    protected boolean isUpdateEnabled;

    protected boolean isColorTransformInvalid;
    protected boolean isWorldAlphaInvalid = true;
    protected boolean isWorldClipRectInvalid = true;
    protected boolean isWorldTransformInvalid = true;
    protected boolean isWorldVisibleInvalid = true;

    private float x;
    private float y;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float rotation;
    private float pivotX;
    private float pivotY;
    private float alpha = 1.0f;
    private boolean visible = true;
    private float pseudoZ = Float.NaN;
    private float distance = Float.NaN;

    private float worldAlpha = 1.0f;
    private boolean worldVisible = true;
    private final float[] worldTransform = Matrices.INSTANCE.createIdentity3x3();
    private float[] customTransform;

    private float[] colorTransform;
    private float[] compositeColorTransform;
    private float[] combinedColorTransform;

    private Rectangle clipRect;
    private final Rectangle worldClipRect = new Rectangle();
    private Rectangle hitRect;

    private boolean interactive;
    private boolean hit;
    private boolean disposed;
    private Stage stage;

    public DisplayObject() {
    }

    // position, scale, rotation

    public float getX() {
        return this.x;
    }

    public void setX(float value) {
        if (this.x == value) return;
        this.x = value;
        invalidateWorldTransform(false);
    }

    public float getY() {
        return this.y;
    }

    public void setY(float value) {
        if (this.y == value) return;
        this.y = value;
        invalidateWorldTransform(false);
    }

    public final void setPosition(float x, float y) {
        setX(x);
        setY(y);
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public void setScaleX(float value) {
        if (this.scaleX == value) return;
        this.scaleX = value;
        invalidateWorldTransform(false);
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public void setScaleY(float value) {
        if (this.scaleY == value) return;
        this.scaleY = value;
        invalidateWorldTransform(false);
    }

    /**
     * The horizontal scale; {@link #setScale(float)} sets both axes.
     */
    public float getScale() {
        return getScaleX();
    }

    public void setScale(float value) {
        setScaleX(value);
        setScaleY(value);
    }

    /**
     * In radians.
     */
    public float getRotation() {
        return this.rotation;
    }

    public void setRotation(float value) {
        if (this.rotation == value) return;
        this.rotation = value;
        invalidateWorldTransform(false);
    }

    public float getPivotX() {
        return this.pivotX;
    }

    public void setPivotX(float value) {
        if (this.pivotX == value) return;
        this.pivotX = value;
        invalidateWorldTransform(false);
    }

    public float getPivotY() {
        return this.pivotY;
    }

    public void setPivotY(float value) {
        if (this.pivotY == value) return;
        this.pivotY = value;
        invalidateWorldTransform(false);
    }

    /**
     * Depth used for sorting; NaN when not set.
     */
    public float getPseudoZ() {
        return this.pseudoZ;
    }

    public void setPseudoZ(float value) {
        this.pseudoZ = value;
    }

    /**
     * Distance from the viewer in meters, for landscape ordering; NaN when not set.
     */
    public float getDistance() {
        return this.distance;
    }

    public void setDistance(float value) {
        this.distance = value;
    }

    /**
     * When set, replaces the transform built from position, scale, rotation and pivot.
     */
    public final float[] getCustomTransform() {
        return this.customTransform;
    }

    public final void setCustomTransform(float[] transform) {
        this.customTransform = transform;
        customTransformUpdated();
    }

    /**
     * To be called after the custom transform array was changed in place.
     */
    public final void customTransformUpdated() {
        invalidateWorldTransform(false);
    }

    // alpha and visibility

    public float getAlpha() {
        return this.alpha;
    }

    public void setAlpha(float value) {
        if (this.alpha == value) return;
        this.alpha = value;
        invalidateWorldAlpha();
    }

    /**
     * Alpha multiplied by the alpha of all parents.
     */
    public final float getWorldAlpha() {
        if (this.isWorldAlphaInvalid) {
            DisplayObjectContainer parent = this.parent;
            this.worldAlpha = parent == null ? this.alpha : parent.getWorldAlpha() * this.alpha;
            this.isWorldAlphaInvalid = false;
        }
        return this.worldAlpha;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Same as {@link #isVisible()}; Kotlin callers reach it as the property "visible".
     */
    public final boolean getVisible() {
        return isVisible();
    }

    public void setVisible(boolean value) {
        if (this.visible == value) return;
        this.visible = value;
        invalidateWorldVisible();
    }

    /**
     * True when this object and all its parents are visible.
     */
    public final boolean isWorldVisible() {
        if (this.isWorldVisibleInvalid) {
            DisplayObjectContainer parent = this.parent;
            this.worldVisible = isVisible() && (parent == null || parent.isWorldVisible());
            this.isWorldVisibleInvalid = false;
        }
        return this.worldVisible;
    }

    public void invalidateWorldAlpha() {
        this.isWorldAlphaInvalid = true;
    }

    public void invalidateWorldVisible() {
        this.isWorldVisibleInvalid = true;
    }

    public void invalidateWorldClipRect() {
        this.isWorldClipRectInvalid = true;
    }

    /**
     * @param isDragged when true, the subtree is walked even if this transform is already invalid
     */
    public void invalidateWorldTransform(boolean isDragged) {
        this.isWorldTransformInvalid = true;
        this.isWorldClipRectInvalid = true;
    }

    /**
     * Marks the world transform of the whole subtree invalid, e.g. after the object was moved by a
     * drag.
     */
    public void dragged() {
        invalidateWorldTransform(true);
    }

    // transform

    /**
     * The world transform, updated first when it is invalid.
     */
    public final float[] getWorldTransform() {
        if (this.isWorldTransformInvalid) {
            updateWorldTransform();
        }
        return this.worldTransform;
    }

    /**
     * Recomputes the world transform: the parent's world transform applied after the local one.
     */
    public void updateWorldTransform() {
        float l0, l1, l2, l3, l4, l5;
        float[] custom = this.customTransform;
        if (custom != null) {
            l0 = custom[0];
            l1 = custom[1];
            l2 = custom[2];
            l3 = custom[3];
            l4 = custom[4];
            l5 = custom[5];
        } else {
            // Pivot moved to the origin, then scale, rotation and the translation to x, y.
            float sin = 0.0f;
            float cos = 1.0f;
            if (this.rotation != 0.0f) {
                sin = (float) Math.sin(this.rotation);
                cos = (float) Math.cos(this.rotation);
            }
            l0 = cos * this.scaleX;
            l1 = -sin * this.scaleY;
            l3 = sin * this.scaleX;
            l4 = cos * this.scaleY;
            l2 = this.x - (l0 * this.pivotX + l1 * this.pivotY);
            l5 = this.y - (l3 * this.pivotX + l4 * this.pivotY);
        }
        float[] m = this.worldTransform;
        DisplayObjectContainer parent = this.parent;
        if (parent == null) {
            m[0] = l0;
            m[1] = l1;
            m[2] = l2;
            m[3] = l3;
            m[4] = l4;
            m[5] = l5;
        } else {
            float[] p = parent.getWorldTransform();
            m[0] = p[0] * l0 + p[1] * l3;
            m[1] = p[0] * l1 + p[1] * l4;
            m[2] = p[0] * l2 + p[1] * l5 + p[2];
            m[3] = p[3] * l0 + p[4] * l3;
            m[4] = p[3] * l1 + p[4] * l4;
            m[5] = p[3] * l2 + p[4] * l5 + p[5];
        }
        this.isWorldTransformInvalid = false;
    }

    /**
     * Called on every frame by the renderer through the stage: runs {@link #doUpdateTransform()}
     * when update is enabled and brings the world transform up to date.
     */
    public void updateTransform() {
        if (this.isUpdateEnabled) {
            doUpdateTransform();
        }
        if (this.isWorldTransformInvalid) {
            updateWorldTransform();
        }
    }

    protected void doUpdateTransform() {
    }

    /**
     * Maps a point of this object's space to the stage space; point and out may be the same.
     */
    public final PointF localToGlobal(PointF point, PointF out) {
        float[] m = getWorldTransform();
        float px = point.x;
        float py = point.y;
        out.x = m[0] * px + m[1] * py + m[2];
        out.y = m[3] * px + m[4] * py + m[5];
        return out;
    }

    public final PointF localToGlobal(PointF point) {
        return localToGlobal(point, new PointF());
    }

    /**
     * Maps a stage point into this object's space; point and out may be the same.
     */
    public final PointF globalToLocal(PointF point, PointF out) {
        float[] m = getWorldTransform();
        float a = m[0];
        float b = m[1];
        float tx = m[2];
        float c = m[3];
        float d = m[4];
        float ty = m[5];
        float det = a * d - b * c;
        float px = point.x - tx;
        float py = point.y - ty;
        out.x = (d * px - b * py) / det;
        out.y = (a * py - c * px) / det;
        return out;
    }

    public final PointF globalToLocal(PointF point) {
        return globalToLocal(point, new PointF());
    }

    /**
     * A horizontal distance of this object's space measured in the stage space.
     */
    public final float distanceLocalToGlobal(float distance) {
        float[] m = getWorldTransform();
        return distance * (float) Math.sqrt(m[0] * m[0] + m[3] * m[3]);
    }

    // clip

    public final Rectangle getClipRect() {
        return this.clipRect;
    }

    /**
     * A rectangle in this object's space outside of which the subtree is not drawn.
     */
    public void setClipRect(Rectangle rect) {
        this.clipRect = rect;
        invalidateWorldClipRect();
    }

    /**
     * The clip in stage space: the own clip rect mapped through the world transform, cut by the
     * clip of the parents. An empty rectangle (area 0) means no clipping; a clip that the parents'
     * one cuts away entirely becomes a 1x1 rectangle off the stage (at -1, -1), which shows nothing.
     */
    public final Rectangle getWorldClipRect() {
        DisplayObjectContainer parent = this.parent;
        Rectangle parentClip = parent == null ? null : parent.getWorldClipRect();
        Rectangle out = this.worldClipRect;
        Rectangle clip = this.clipRect;
        if (clip == null) {
            if (parentClip == null) {
                out.setBounds(0.0f, 0.0f, 0.0f, 0.0f);
            } else {
                out.copyFrom(parentClip);
            }
        } else {
            float[] m = getWorldTransform();
            float x1 = clip.getX();
            float y1 = clip.getY();
            float x2 = x1 + clip.getWidth();
            float y2 = y1 + clip.getHeight();
            float ax = m[0] * x1 + m[1] * y1 + m[2];
            float ay = m[3] * x1 + m[4] * y1 + m[5];
            float bx = m[0] * x2 + m[1] * y1 + m[2];
            float by = m[3] * x2 + m[4] * y1 + m[5];
            float cx = m[0] * x2 + m[1] * y2 + m[2];
            float cy = m[3] * x2 + m[4] * y2 + m[5];
            float dx = m[0] * x1 + m[1] * y2 + m[2];
            float dy = m[3] * x1 + m[4] * y2 + m[5];
            float left = MathUtils.INSTANCE.min4(ax, bx, cx, dx);
            float top = MathUtils.INSTANCE.min4(ay, by, cy, dy);
            float right = MathUtils.INSTANCE.max4(ax, bx, cx, dx);
            float bottom = MathUtils.INSTANCE.max4(ay, by, cy, dy);
            if (parentClip != null && parentClip.area() > 0) {
                left = Math.max(left, parentClip.getX());
                top = Math.max(top, parentClip.getY());
                right = Math.min(right, parentClip.getRight());
                bottom = Math.min(bottom, parentClip.bottom());
                if (right <= left || bottom <= top) {
                    left = -1.0f;
                    top = -1.0f;
                    right = 0.0f;
                    bottom = 0.0f;
                }
            }
            out.setBounds(left, top, Math.max(0.0f, right - left), Math.max(0.0f, bottom - top));
        }
        this.isWorldClipRectInvalid = false;
        return out;
    }

    // color transform

    public final float[] getColorTransform() {
        return this.colorTransform;
    }

    public final void setColorTransform(float[] ct) {
        this.colorTransform = ct;
        applyColorTransform();
    }

    /**
     * The own color transform, created as identity when missing; call
     * {@link #applyColorTransform()} after changing it.
     */
    public final float[] requestColorTransform() {
        float[] ct = this.colorTransform;
        if (ct == null) {
            ct = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f};
            this.colorTransform = ct;
        }
        return ct;
    }

    /**
     * Brings the composite color transform of this object (and its subtree) up to date after its
     * own transform changed.
     */
    public final void applyColorTransform() {
        updateColorTransform();
    }

    public void invalidateColorTransform() {
        this.isColorTransformInvalid = true;
    }

    /**
     * The own color transform combined with the parents' ones, or null when there is none.
     */
    public float[] getCompositeColorTransform() {
        return this.compositeColorTransform;
    }

    protected void setCompositeColorTransform(float[] ct) {
        this.compositeColorTransform = ct;
    }

    public void updateColorTransform() {
        DisplayObjectContainer parent = this.parent;
        float[] parentCt = parent == null ? null : parent.getCompositeColorTransform();
        float[] own = this.colorTransform;
        if (parentCt == null) {
            this.compositeColorTransform = own;
        } else if (own == null) {
            this.compositeColorTransform = parentCt;
        } else {
            float[] out = this.combinedColorTransform;
            if (out == null) {
                out = new float[8];
                this.combinedColorTransform = out;
            }
            // Own transform applied first, then the parent's one.
            for (int i = 0; i < 4; i++) {
                out[i] = own[i] * parentCt[i];
                out[i + 4] = own[i + 4] * parentCt[i] + parentCt[i + 4];
            }
            this.compositeColorTransform = out;
        }
        this.isColorTransformInvalid = false;
    }

    /**
     * Paints the object in the color 0xRRGGBB: multipliers 0, offsets the color.
     */
    public void setColor(int color) {
        float[] ct = requestColorTransform();
        ct[0] = 0.0f;
        ct[1] = 0.0f;
        ct[2] = 0.0f;
        ct[4] = ((color >> 16) & 0xff) / 255.0f;
        ct[5] = ((color >> 8) & 0xff) / 255.0f;
        ct[6] = (color & 0xff) / 255.0f;
        applyColorTransform();
    }

    /**
     * Tints the object by the light 0xRRGGBB: multipliers the color, offsets 0.
     */
    public void setColorLight(int color) {
        float[] ct = requestColorTransform();
        ct[0] = ((color >> 16) & 0xff) / 255.0f;
        ct[1] = ((color >> 8) & 0xff) / 255.0f;
        ct[2] = (color & 0xff) / 255.0f;
        ct[4] = 0.0f;
        ct[5] = 0.0f;
        ct[6] = 0.0f;
        applyColorTransform();
    }

    // stage, tree and life cycle

    /**
     * The stage this object is on, or null.
     */
    public final Stage getStage() {
        return this.stage;
    }

    protected final void setStage(Stage stage) {
        this.stage = stage;
    }

    public Stage getStageRoot() {
        return this.stage;
    }

    /**
     * Attaches the object to a stage (or detaches it with null); {@link #doStageRemoved()} runs
     * while the old stage is still set, {@link #doStageAdded()} once the new one is.
     */
    public void setStageRoot(Stage stage) {
        if (this.stage == stage) return;
        if (this.stage != null) {
            doStageRemoved();
        }
        this.stage = stage;
        if (stage != null && !this.disposed) {
            doStageAdded();
            this.onAddedToStage.dispatch(null);
        }
    }

    public final EventFlow<Object> getOnAddedToStage() {
        return this.onAddedToStage;
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    /**
     * Called by the container once the object is linked into it.
     */
    public final void afterAdded() {
        doAdded();
    }

    /**
     * Called by the container once the object was taken out of it.
     */
    public final void afterRemoved() {
        doRemoved();
    }

    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    /**
     * The thread controller of the stage renderer, or of the calling thread when the object is
     * not on a stage.
     */
    public final ThreadController getThreadController() {
        Stage stage = this.stage;
        if (stage != null && stage.getRenderer() != null) {
            ThreadController controller = stage.getRenderer().getThreadController();
            if (controller != null) return controller;
        }
        return PlatformKt.getThreadController();
    }

    public final boolean isDisposed() {
        return this.disposed;
    }

    /**
     * Takes the object out of its parent and releases it; {@link #doDispose()} does the work of
     * subclasses.
     */
    public void dispose() {
        if (this.disposed) return;
        this.disposed = true;
        DisplayObjectContainer parent = this.parent;
        if (parent != null) {
            parent.removeChild(this);
        }
        doDispose();
    }

    protected void doDispose() {
    }

    // pointer

    public final boolean isInteractive() {
        return this.interactive;
    }

    public final void setInteractive(boolean value) {
        this.interactive = value;
    }

    /**
     * True while the pointer of the current gesture is over this object.
     */
    public final boolean isHit() {
        return this.hit;
    }

    public final void setHit(boolean value) {
        this.hit = value;
    }

    public final Rectangle getHitRect() {
        return this.hitRect;
    }

    /**
     * A rectangle in this object's space that takes the pointer.
     */
    public final void setHitRect(Rectangle rect) {
        this.hitRect = rect;
    }

    public boolean wantHitTest() {
        return this.hitRect != null;
    }

    public boolean hitTest(float localX, float localY) {
        Rectangle rect = this.hitRect;
        return rect != null && rect.containsPoint(localX, localY);
    }

    /**
     * A pointer event routed to this object: {@link #doMotion(AbstractEvent)}, then the
     * {@link #onMotion} listeners.
     */
    public final void motion(AbstractEvent e) {
        doMotion(e);
        this.onMotion.dispatch(e);
    }

    protected void doMotion(AbstractEvent e) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(name=" + this.name + ")";
    }
}
