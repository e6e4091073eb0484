/*
 * Keeps an explicit width and height for a container and lays out its children when validated.
 * Content visibility cascades down the tree: a box counts as content visible only while it is
 * visible, has a parent, is on a stage and its parent box is content visible too. Content play
 * additionally needs isPlay and a playing parent box. invalidate clears the valid flag and queues
 * the box with the stage's BoxManager, which later calls validate; doValidate then runs doLayout
 * and dispatches the after-layout event only while content is visible.
 */
package rs.lib.mp.layout.box;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Sized;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.Stage;
import rs.lib.mp.strings.MathUtil;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;

/**
 * Box is display object which is adjusted for a particular size and
 * contains display objects arranged in some layout.
 */
public class Box extends DisplayObjectContainer implements Sized {
    /**
	 * Is being dispatched when the size changes.
	 */
    public EventFlow<Object> onResize = new EventFlow<>(false, 1, null);
    /**
	 * Is being dispatched when <code>isPlay</code> changes.
	 */
    public EventFlow<Object> onPlayChange = new EventFlow<>(false, 1, null);
    /**
     * Created on the first getOnAfterLayout call, so boxes that nobody listens to never allocate
     * this event.
     */
    private final Lazy onAfterLayoutDelegate = LazyKt.lazy(AfterLayoutEventFactory.INSTANCE);
    /**
	 * Was resized since last layout
	 */
    protected boolean wasResized;
    /**
     * Starts true, so nothing is validated until invalidate clears it; validate sets it back to
     * true even when it then returns early because the width was never set.
     */
    private boolean isValid = true;
    private boolean isClipToBounds;
    /**
	 * Whether the box invalidates itself when its content becomes visible.
	 * Default true
	 */
    protected boolean isInvalidateOnContentVisible = true;
    /**
     * Derived state, changed only through setContentVisible, which validateContentVisible and
     * doDispose drive.
     */
    private boolean isContentVisible;
    private boolean isContentPlay;
    private final Lazy clipRectangleDelegate = LazyKt.lazy(ClipRectangleFactory.INSTANCE);
    /**
     * NaN means no size has been set yet; validate skips doValidate while the width is NaN.
     * setBounds rejects NaN, but setSize, setWidth and setHeight accept it.
     */
    private float _width = Float.NaN;
    private float _height = Float.NaN;
    private boolean isPlay = true;

    /**
	 * Is being dispatched after layout
	 */
    public final EventFlow<LibEvent> getOnAfterLayout() {
        return (EventFlow<LibEvent>)this.onAfterLayoutDelegate.getValue();
    }

    @Override
    public boolean isVisible() {
        return super.isVisible();
    }

    private final Rectangle getClipRectangle() {
        return (Rectangle)this.clipRectangleDelegate.getValue();
    }

    /**
	 * Schedules validation with the stage's box manager.
	 */
    public final void invalidate() {
        // The flag is cleared even without a stage or manager, so a later validate call on a
        // staged box still does its work.
        this.isValid = false;
        Stage stage = getStage();
        if (stage != null) {
            BoxManager boxManager = stage.getBoxManager();
            if (boxManager != null) {
                boxManager.scheduleBox(this);
            }
        }
    }

    /**
	 * If this is true then Box recognizes content as visible and lays it out on validation.
	 */
    public boolean isContentVisible() {
        return this.isContentVisible;
    }

    private final void validateChildrenContentVisible() {
        int childCount = getChildren().size();
        if (childCount <= 0) {
            return;
        }
        for (int index = 0; index < childCount; index++) {
            Box childBox;
            DisplayObject child = getChildAt(index);
            if (child instanceof Box) {
                childBox = (Box)child;
            }
            else {
                childBox = null;
            }
            if (childBox != null) {
                if (childBox.isDisposed()) {
                    return;
                }
                childBox.validateContentVisible();
            }
        }
    }

    private final void validateChildrenContentPlay() {
        int childCount = getChildren().size();
        if (childCount <= 0) {
            return;
        }
        for (int index = 0; index < childCount; index++) {
            Box childBox;
            DisplayObject child = getChildAt(index);
            if (child instanceof Box) {
                childBox = (Box)child;
            }
            else {
                childBox = null;
            }
            if (childBox != null) {
                if (childBox.isDisposed()) {
                    return;
                }
                childBox.validateContentPlay();
            }
        }
    }

    private final void validateContentVisible() {
        // For example, a visible, staged box inside a Box whose content is hidden ends up false; a
        // box whose parent is not a Box depends only on this stage check.
        boolean stageAdded = isVisible() && this.parent != null && getStage() != null;
        DisplayObjectContainer parent = this.parent;
        Box parentBox = null;
        if (parent instanceof Box) {
            parentBox = (Box) parent;
        }
        boolean contentVisible = stageAdded;
        if (parentBox != null) {
            contentVisible = stageAdded && parentBox.isContentVisible();
        }
        // An unchanged result stops the cascade here, so subtrees whose state cannot change are
        // not walked.
        if (isContentVisible() == contentVisible) {
            return;
        }
        // The own flag is set before the children are visited, because each child reads its
        // parent's isContentVisible.
        setContentVisible(contentVisible);
        validateChildrenContentVisible();
        // Play depends on content visibility, so it is recomputed after each visibility change.
        validateContentPlay();
    }

    private final void validateContentPlay() {
        // For example, content visible with isPlay true under a parent box whose content does not
        // play gives false.
        boolean contentPlay = isContentVisible() && this.isPlay;
        DisplayObjectContainer parent = this.parent;
        Box parentBox = null;
        if (parent instanceof Box) {
            parentBox = (Box) parent;
        }
        boolean effectivePlay = contentPlay;
        if (parentBox != null) {
            effectivePlay = contentPlay && parentBox.isContentPlay;
        }
        if (this.isContentPlay == effectivePlay) {
            return;
        }
        setContentPlay(effectivePlay);
        // Children read this box's isContentPlay field, so it must be updated before they are
        // visited.
        validateChildrenContentPlay();
    }

    protected void doContentVisible(boolean value) {
    }

    protected void doContentPlay(boolean value) {
    }

    /**
     * The hook runs after the field is updated, so doContentVisible overrides see the new value
     * through isContentVisible.
     */
    protected void setContentVisible(boolean value) {
        if (this.isContentVisible == value) {
            return;
        }
        this.isContentVisible = value;
        doContentVisible(value);
        // Layout is skipped while content is hidden, and setSize does not invalidate then, so a
        // box that becomes visible again is relaid out to catch up.
        if (value && this.isInvalidateOnContentVisible) {
            invalidate();
        }
    }

    /**
     * Only updates this box; propagation to children is done by validateContentPlay.
     */
    protected final void setContentPlay(boolean value) {
        if (this.isContentPlay == value) {
            return;
        }
        this.isContentPlay = value;
        doContentPlay(value);
    }

    /**
     * Clipping is applied even while content is hidden, using the current width and height.
     */
    protected void doValidate() {
        if (isContentVisible()) {
            doLayout();
            // Reset only after doLayout, so a layout override can read wasResized to learn whether
            // the size changed since the previous layout.
            this.wasResized = false;
            getOnAfterLayout().dispatch(null);
        }
        if (this.isClipToBounds) {
            getClipRectangle().setBounds(0.0f, 0.0f, getWidth(), getHeight());
            setClipRect(getClipRectangle());
        }
    }

    /**
	 * This method can be called externally to validate right away
	 * instead of waiting for the box manager.
	 */
    public final void validate() {
        if (getStage() == null) {
            return;
        }
        // The thread check comes after the stage check, because the thread controller is only
        // consulted for a staged box.
        getThreadController().checkThread();
        if (this.isValid || isDisposed()) {
            return;
        }
        // Marked valid before the NaN check, so an unsized box is not retried until it is
        // invalidated again.
        this.isValid = true;
        if (Float.isNaN(this._width)) {
            return;
        }
        doValidate();
    }

    protected void doLayout() {
    }

    /**
	 * Sets whether the box plays. Content plays only while it is visible
	 * and the parent box plays too.
	 * 
	 * @param value
	 * 			Play state to set.
	 */
    public final void setPlay(boolean value) {
        if (this.isPlay == value) {
            return;
        }
        this.isPlay = value;
        // onPlayChange fires on every isPlay change, even when the effective content play state
        // stays the same.
        this.onPlayChange.dispatch(null);
        validateContentPlay();
    }

    /**
     * A NaN width or height is logged and the whole call is ignored, position included. Otherwise,
     * if any of the four values differs, for example x 0 to 10 with the same size, both
     * coordinates and the size are set again, and setSize itself returns early when the size is
     * equal.
     */
    public final void setBounds(float x, float y, float width, float height) {
        if (Float.isNaN(width)) {
            Logger.logSevere("width is NaN, skipped");
            return;
        }
        if (Float.isNaN(height)) {
            Logger.logSevere("height is NaN, skipped");
            return;
        }
        if (!MathUtil.isEqual(getX(), x) || !MathUtil.isEqual(getY(), y) || !MathUtil.isEqual(this._width, width) || !MathUtil.isEqual(this._height, height)) {
            setX(x);
            setY(y);
            setSize(width, height);
        }
    }

    @Override
    public float getHeight() {
        return this._height;
    }

    @Override
    public float getWidth() {
        return this._width;
    }

    @Override
    public void setHeight(float value) {
        setSize(this._width, value);
    }

    @Override
    public void setSize(float width, float height) {
        if (MathUtil.isEqual(this._width, width) && MathUtil.isEqual(this._height, height)) {
            return;
        }
        // A negative height is only reported in debug builds, and it is still stored.
        if (Flags.debug && height < 0.0f) {
            CrashReporter.Companion.logException(new IllegalStateException("height is less than zero"));
        }
        this.wasResized = true;
        this._width = width;
        this._height = height;
        // An interactive box without a hit rectangle gets one at the origin covering its size; an
        // existing hit rectangle is resized in the following lines but keeps its position.
        if (isInteractive() && getHitRect() == null) {
            setHitRect(new Rectangle(0.0f, 0.0f, width, height));
        }
        Rectangle rectangle = getHitRect();
        if (rectangle != null) {
            rectangle.setWidth(width);
            rectangle.setHeight(height);
        }
        // A hidden box is not queued here; it is relaid out when its content becomes visible
        // again.
        if (isContentVisible()) {
            invalidate();
        }
        // Dispatched on every real size change, whether or not content is visible.
        this.onResize.dispatch(null);
    }

    @Override
    public void setVisible(boolean value) {
        if (isVisible() == value) {
            return;
        }
        super.setVisible(value);
        // The base visibility is updated first, because validateContentVisible reads isVisible.
        validateContentVisible();
    }

    @Override
    public void setWidth(float value) {
        setSize(value, this._height);
    }

    /**
     * Rejects a null rectangle before copying its four values into setBounds, which applies the
     * same NaN checks.
     */
    public final void setBounds2(Rectangle b) {
        Intrinsics.checkNotNullParameter(b, "b");
        setBounds(b.getX(), b.getY(), b.getWidth(), b.getHeight());
    }

    public final boolean isPlay() {
        return this.isPlay;
    }

    protected final boolean isContentPlay() {
        return this.isContentPlay;
    }

    public final void setClipToBounds(boolean value) {
        if (this.isClipToBounds == value) {
            return;
        }
        this.isClipToBounds = value;
        invalidate();
    }

    /**
     * Validates immediately, with the same conditions as validate.
     */
    public final void apply() {
        validate();
    }

    @Override
    protected void doDispose() {
        // This calls the doContentVisible(false) hook for this box only; setContentVisible does
        // not walk the children.
        setContentVisible(false);
    }

    @Override
    public void doStageAdded() {
        // validateContentVisible already updates play when visibility changes; the extra call
        // covers a play change without a visibility change.
        validateContentVisible();
        validateContentPlay();
    }

    @Override
    public void doStageRemoved() {
        validateContentVisible();
        validateContentPlay();
    }
}
