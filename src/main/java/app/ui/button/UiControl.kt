/*
 * Base display container for UI controls that adds explicit, minimum and maximum sizing, deferred
 * layout, focus, key actions and fading. Size setters feed setSizeInternal, which resolves the
 * actual size and calls invalidate. invalidate registers the control with the stage's UI manager,
 * which is expected to call validate later, and validate then runs doLayout. The first time the
 * control reaches a stage, init applies the theme or skin initializer, then doInit, then
 * afterInit. Focus is mirrored to the stage's focus manager, and key events are listened to only
 * while the control is focused and on a stage.
 */
package app.ui.button

import android.view.KeyEvent
import rs.lib.mp.Logger
import lib.android.event.EventDispatcher
import app.timeline.DisplayUtil
import app.timeline.tween.TweenFactory
import rs.lib.mp.animator.Animation2
import rs.lib.mp.animator.AnimationAdapter
import rs.lib.mp.animator.Animator
import rs.lib.mp.animator.Interpolator
import rs.lib.mp.animator.Interpolators
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.Sized
import rs.lib.mp.display.Stage
import rs.lib.mp.strings.MathUtil
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.android.KeyEventArgs

open class UiControl : DisplayObjectContainer(), Sized {
    protected var _isFocused = false
    /**
     * Control was initialized, see [init]
     */
    var isInitialized: Boolean = false
        private set
    @JvmField
    var actualWidth = 0f
    protected var actualHeight = 0f
    private var isFocusKeyListened = false
    /**
     * Minimum height.
     */
    private var myMinHeight = 0f
    /**
     * minimum width
     */
    private var myMinWidth = 0f

    /**
     * Minimum touch area used by hitTest. Zero leaves the hit area the same as the control's own
     * size.
     */
    @JvmField
    var minTouchWidth = 0f

    @JvmField
    var minTouchHeight = 0f

    @JvmField
    var supportsRtl = false
    /**
     * Last alpha requested through setTargetAlpha.
     */
    private var targetAlpha = 0f

    var afterInit = EventDispatcher<Any?>()

    var onResize = EventDispatcher<LibEvent>()

    /**
     * Explicit width.
     */
    var explicitWidth = Float.Companion.NaN

    /**
     * Explicit height.
     */
    protected var explicitHeight = Float.Companion.NaN

    /**
     * Maximum width
     */
    protected var myMaxWidth = 2.1474836E9f

    /**
     * Starts very large, so by default only the minimum limits an unset height.
     */
    private var myMaxHeight = 2.1474836E9f

    /**
     * Each event object is created once and reused for every dispatch of onVisibleChange and
     * onResize.
     */
    private val myVisibleChangeEvent: LibEvent = ControlEvent(this)
    private val myResizeEvent: LibEvent = ControlEvent(this)

    var focusedColor = 0xffffff

    /**
     * Size was changed.
     */
    protected var isSizeInvalid = false
    /**
     * All changes were invalidated.
     */
    protected var isAllInvalid = false
    /**
     * False from invalidate until the next validate runs; validate does nothing while it is true.
     */
    private var isValid = true
    /**
     * Duration given to the alpha animator when it is created, and passed on to an existing one by
     * setAlphaAnimationDuration.
     */
    private var alphaAnimationDuration: Long = 500
    var onVisibleChange: EventDispatcher<LibEvent> = EventDispatcher()
    private var alphaAnimator: Animator? = null
    fun setAlphaAnimationDuration(duration: Long) {
        if (alphaAnimationDuration == duration) return
        alphaAnimationDuration = duration
        alphaAnimator?.setDuration(duration)
    }

    fun setBounds2(bounds: Rectangle) {
        setBounds(bounds.x, bounds.y, bounds.width, bounds.height)
    }

    /**
     * Once explicitWidth is not NaN, setSizeInternal uses it as it is, bypassing the minimum and
     * maximum width.
     */
    override fun setWidth(value: Float) {
        if (MathUtil.isEqual(explicitWidth, value)) return
        explicitWidth = value
        setSizeInternal(explicitWidth, actualHeight, true)
    }

    override fun setHeight(value: Float) {
        if (MathUtil.isEqual(explicitHeight, value)) return
        explicitHeight = value
        setSizeInternal(actualWidth, explicitHeight, true)
    }

    /**
     * onVisibleChange fires only when visibility really changes.
     */
    override fun setVisible(value: Boolean) {
        if (isVisible() == value) return
        super.setVisible(value)
        onVisibleChange.dispatch(myVisibleChangeEvent)
    }

    private var _isFocusable = false
    /**
     * Control has focus
     */
    open val isFocused: Boolean
        get() = _isFocused

    /**
     * Off stage only the flag changes; doStageAdded and doStageRemoved register and unregister the
     * control with the focus manager.
     */
    fun setFocusable(value: Boolean) {
        if (_isFocusable == value) return
        _isFocusable = value
        if (getStage() != null) {
            (checkNotNull(getStage()).getUiManager().getFocusManager() as FocusManager).setFocusable(this, value)
        }
    }

    fun isFocusable(): Boolean {
        return _isFocusable
    }

    /**
     * The flag changes in any case, but the focus manager is told only when the control is on a
     * stage. The key listener then follows the new state.
     */
    open fun setFocused(value: Boolean) {
        if (_isFocused == value) return
        _isFocused = value
        val stage: Stage? = getStage()
        if (stage != null) {
            val focusManager: FocusManager = stage.getUiManager().getFocusManager() as FocusManager
            if (value) {
                focusManager.setFocusedControl(this)
            } else {
                focusManager.setFocusedControl(null)
            }
        }
        invalidateAll()
        updateFocusKeyListener()
    }

    /**
     * Unlike setWidth and setHeight, this has no equality check and makes both sides explicit, so
     * the limits no longer apply to either.
     */
    override fun setSize(width: Float, height: Float) {
        explicitWidth = width
        explicitHeight = height
        setSizeInternal(explicitWidth, explicitHeight, true)
    }

    /**
     * Returns early only when position and actual size all match. Otherwise the size goes through
     * setSize and becomes explicit.
     */
    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        if (MathUtil.isEqual(getX(), x) && MathUtil.isEqual(getY(), y) && MathUtil.isEqual(
                actualWidth,
                width
            ) && MathUtil.isEqual(actualHeight, height)
        ) return
        setX(x)
        setY(y)
        setSize(width, height)
    }

    /**
     * @return true if size was changed
     */
    protected fun setSizeInternal(width: Float, height: Float, invalidateNow: Boolean): Boolean {
        // Explicit values win, otherwise the size is kept between minimum and maximum
        val w: Float
        val h: Float
        if (!explicitWidth.isNaN()) {
            w = explicitWidth
        } else {
            w = Math.min(myMaxWidth, Math.max(myMinWidth, width))
        }
        if (!explicitHeight.isNaN()) {
            h = explicitHeight
        } else {
            h = Math.min(myMaxHeight, Math.max(myMinHeight, height))
        }
        // Example: with explicitWidth NaN, minimum 10 and maximum 100, a requested width of 150
        // resolves to 100 and one of 5 resolves to 10. Exact float comparison decides whether
        // anything changed.
        val isWidthChanged = actualWidth != w
        if (isWidthChanged) {
            actualWidth = w
        }
        val isHeightChanged = actualHeight != h
        if (isHeightChanged) {
            actualHeight = h
        }
        // onResize fires on any change; when invalidateNow is false, no layout is requested.
        val isSizeChanged = isWidthChanged || isHeightChanged
        if (isSizeChanged) {
            if (invalidateNow) {
                invalidate()
            }
            if (invalidateNow) {
                invalidateSize()
            }
            onResize.dispatch(myResizeEvent)
        }
        return isSizeChanged
    }

    override fun getWidth(): Float {
        return actualWidth
    }

    override fun getHeight(): Float {
        return actualHeight
    }

    /**
     * Limit setters only invalidate. The new limit takes effect the next time setSizeInternal
     * runs.
     */
    fun setMinWidth(value: Float) {
        if (MathUtil.isEqual(myMinWidth, value)) return
        myMinWidth = value
        invalidate()
    }

    fun setMaxWidth(value: Float) {
        if (MathUtil.isEqual(myMaxWidth, value)) return
        myMaxWidth = value
        invalidate()
    }

    fun setMinHeight(value: Float) {
        if (MathUtil.isEqual(myMinHeight, value)) return
        myMinHeight = value
        invalidate()
    }

    fun setMaxHeight(v: Float) {
        if (MathUtil.isEqual(myMaxHeight, v)) return
        myMaxHeight = v
        invalidate()
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    init {
        // Construction throws unless it runs on the thread controller's current thread; init
        // repeats the check.
        if (!getThreadController().isCurrentThread()) throw RuntimeException("RsControll was created on the main thread")
    }

    /**
     * Returns true to force hit test.
     */
    override fun wantHitTest(): Boolean {
        return true
    }

    protected open fun doInit() {
    }

    /**
     * A second call only logs a warning. The stage for the current thread must exist, and its skin
     * or theme must be a ControlTheme. The initializer runs before doInit, so doInit sees the
     * values it set.
     */
    fun init() {
        if (!getThreadController().isCurrentThread()) throw RuntimeException("RsControll was created on the main thread")
        if (isInitialized) {
            Logger.warn("RsControl.init() control is already initialized(), skipped, control=" + this)
            return
        }
        // The control initializers are the skin's (the app sets its skin with setSkin); a stage
        // without a skin has them in its theme.
        val uiManager = checkNotNull(Stage.getThreadInstance()).getUiManager()
        ((uiManager.getSkin() ?: uiManager.getTheme()) as ControlTheme).initControl(this)
        isInitialized = true
        doInit()
        afterInit.dispatch(null)
    }

    /**
     * Listeners are removed before cancel, so the cancel does not reach onAlphaAnimator.
     */
    override fun doDispose() {
        if (alphaAnimator != null) {
            alphaAnimator!!.removeAllListeners()
            alphaAnimator!!.cancel()
            alphaAnimator = null
        }
        super.doDispose()
    }

    /**
     * Any change to the children marks everything invalid, so the next validate lays out again.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidateAll()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidateAll()
    }

    /**
     * The first stage add runs init. invalidate then reaches the invalidator, which it cannot do
     * while the control is off stage.
     */
    override fun doStageAdded() {
        if (!isInitialized) init()
        invalidate()
        if (_isFocusable) {
            (checkNotNull(getStage()).getUiManager().getFocusManager() as FocusManager).setFocusable(this, true)
        }
        updateFocusKeyListener()
    }

    /**
     * Focus state itself is kept. A focused control that is added back starts listening to keys
     * again through doStageAdded.
     */
    override fun doStageRemoved() {
        val stage: Stage = checkNotNull(getStage())
        if (isFocusKeyListened) {
            stage.getOnKey().removeListener(onKey)
            isFocusKeyListened = false
        }
        if (_isFocusable) {
            (stage.getUiManager().getFocusManager() as FocusManager).setFocusable(this, false)
        }
    }

    /**
     * Validates the control, see [validate]
     */
    fun apply() {
        validate()
    }

    /**
     * Asks to update control layout
     */
    open fun invalidate() {
        // The flag is cleared even off stage, but the invalidator is only asked while the control
        // is on a stage.
        isValid = false
        if (getStage() == null) return
        getThreadController().checkThread()
        (checkNotNull(getStage()).getUiManager() as ControlInvalidator).invalidateControl(this)
    }

    /**
     * Marks everything invalid and asks to update control layout
     */
    open fun invalidateAll() {
        isAllInvalid = true
        invalidate()
    }

    /**
     * Marks the size invalid and asks to update control layout
     */
    private fun invalidateSize() {
        isSizeInvalid = true
        invalidate()
    }

    /**
     * Asks to validate if not valid. Should be called directly ONLY from Stage thread.
     */
    open fun validate() {
        // isValid is set before doValidate, so an invalidate raised during layout marks the
        // control invalid again. The other flags are cleared only after doLayout, so it can read
        // which kind of change happened.
        getThreadController().checkThread()
        if (isValid || isDisposed() || getStage() == null) return
        isValid = true
        doValidate()
        isAllInvalid = false
        isSizeInvalid = false
    }

    /**
     * Updates the layout
     */
    protected fun doValidate() {
        doLayout()
    }

    /**
     * Example: width 20 and minTouchWidth 48 give left = min(0, 10 - 24) = -14 and a width of 48,
     * so x hits strictly between -14 and 34. A control at least the minimum width keeps left at 0.
     */
    override fun hitTest(localX: Float, localY: Float): Boolean {
        // The touch area is at least minTouchWidth x minTouchHeight, centered on the control
        var w: Float = getWidth()
        var h: Float = getHeight()
        val left: Float = Math.min(0f, 0f + w / 2 - minTouchWidth / 2)
        val top: Float = Math.min(0f, 0f + h / 2 - minTouchHeight / 2)
        w = Math.max(w, minTouchWidth)
        h = Math.max(h, minTouchHeight)
        return super.hitTest(localX, localY) || (localX > left && localX < left + w && localY > top && localY < top + h)
    }

    /**
     * A running fade is cancelled first, and nothing new starts when alpha already equals the
     * target. The control is shown before any fade, and a fade ending at zero hides it through
     * onAlphaAnimator. If TweenFactory gives no animator, no fade happens.
     */
    fun setTargetAlpha(alpha: Float) {
        val animator: Animator? = alphaAnimator
        if (animator?.isRunning() == true) {
            animator.cancel()
        }
        if (targetAlpha != alpha) {
            targetAlpha = alpha
        }
        if (MathUtil.isEqual(targetAlpha, getAlpha())) return
        if (!isVisible()) {
            setVisible(true)
        }
        if (alphaAnimator == null) {
            val p: Interpolator = Interpolators.createDefaultInterpolator()
            alphaAnimator = TweenFactory.alphaTween(this)
            if (alphaAnimator != null) {
                alphaAnimator!!.addListener(onAlphaAnimator)
                alphaAnimator!!.setInterpolator(p)
                alphaAnimator!!.setDuration(alphaAnimationDuration)
            }
        }
        if (alphaAnimator != null) {
            alphaAnimator!!.setFloatValue(alpha)
            alphaAnimator!!.start()
        }
    }

    /**
     * The flag makes the first end callback after a cancel skip hiding the control. Only a fade
     * that finishes at alpha zero makes it invisible.
     */
    private val onAlphaAnimator: AnimationAdapter = object : AnimationAdapter() {
        private var cancelled = false

        override fun onAnimationCancel(e: Animation2) {
            cancelled = true
        }

        override fun onAnimationEnd(e: Animation2) {
            if (cancelled) {
                cancelled = false
                return
            }
            if (MathUtil.isEqual(getAlpha(), 0f)) {
                setVisible(false)
            }
        }
    }

    /**
     * Checks whether the focused control is part of this control
     */
    fun isFocusPartOfMe(): Boolean {
        // Requires the control to be on a stage.
        val focusManager: FocusManager = checkNotNull(getStage()).getUiManager().getFocusManager() as FocusManager
        val focused: UiControl? = focusManager.getFocused()
        return DisplayUtil.instance.isDescendantOf(this, focused)
    }

    /**
     * The listener is attached while the control is focused and on a stage. isFocusKeyListened
     * keeps it from being added or removed twice.
     */
    private fun updateFocusKeyListener() {
        val stage: Stage = getStage() ?: return
        val needKey = _isFocused
        if (isFocusKeyListened == needKey) return
        isFocusKeyListened = needKey
        if (isFocusKeyListened) {
            stage.getOnKey().addListener(onKey)
        } else {
            stage.getOnKey().removeListener(onKey)
        }
    }

    /**
     * Key down of centre, enter, gamepad A or right thumb goes only to doKeyAction. Every other
     * event, including key up of those keys, goes to doKeyEvent.
     */
    private val onKey: LibEventListener<Any?> = object : LibEventListener<Any?> {
        override fun onEvent(event: Any?) {
            val e: KeyEventArgs = event as KeyEventArgs
            val action: Int = e.event.action
            val keyCode: Int = e.event.keyCode
            // Key press of one of the action keys
            if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR)) {
                doKeyAction(e)
                return
            }
            doKeyEvent(e)
        }
    }

    protected open fun doKeyEvent(e: KeyEventArgs) {
        // will be overwritten
    }

    protected open fun doKeyAction(e: KeyEventArgs) {
        // will be overwritten
    }

    /**
     * Called through validate only when the control is invalid, not disposed and on a stage.
     */
    protected open fun doLayout() {
        // For overriding only
    }
}
