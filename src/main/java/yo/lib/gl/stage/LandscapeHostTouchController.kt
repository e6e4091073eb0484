/*
 * Turns stage motion events and GL surface scroll and scale gestures into landscape interactions.
 * One-finger horizontal drags shift the model time, vertical drags are reported to listeners, pans
 * and pinches move and zoom the landscape view, and taps are classed as single or double touches.
 * start() must run before any event arrives, because it creates the inertia helper and detouch
 * timer that the handlers use; dispose() unsubscribes and sets isDisposed so late events are
 * dropped. Boolean flags are shared across handlers: ACTION_DOWN seeds the gesture, ACTION_MOVE
 * latches a drag direction, and ACTION_UP ends drags, starts inertia and fires swipe-end or
 * double-touch events.
 */
package yo.lib.gl.stage

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.ViewConfiguration
import rs.lib.mp.Logger
import lib.android.event.EventDispatcher
import rs.lib.pixi.display.util.isDescendantOf
import rs.lib.ui.InertiaScrollHelper
import rs.lib.mp.CrashReporter
import rs.lib.mp.ExceptionUtil
import rs.lib.mp.Flags
import rs.lib.mp.getPlatformFactoryAlt
import rs.lib.mp.device2.DeviceMetrics
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.PointF
import rs.lib.mp.display.ScaleChangeEvent as RsScaleChangeEvent
import rs.lib.mp.display.ScrollEvent as RsScrollEvent
import rs.lib.mp.display.Stage
import rs.lib.mp.time.Timer as DetouchTimer
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeTransform

class LandscapeHostTouchController
constructor(private val landscapeHost: LandscapeHost) {
    val stage: Stage
    val glView: YoGLSurfaceView
    // Created in start(); any handler that touches it before start() throws because the property
    // is lateinit.
    private lateinit var inertiaScrollHelper: InertiaScrollHelper
    // Set on ACTION_DOWN while the detouch timer is still running; ACTION_MOVE is ignored until
    // ACTION_UP clears it.
    private var isDoubleTouch = false
    private var isPressed = false
    private var isPanning = false
    private var isZooming = false
    // True while panning or zooming, and recomputed only in updateLandscapeTransforming().
    var isLandscapeTransforming = false
    // Drag direction flags are latched once per gesture in onOneFingerMove and cleared by
    // ACTION_UP or cancelDrag().
    private var isHorizontalDragged = false
    var isVerticalDragged: Boolean = false
    private var isMainStarted = false
    // Set when ACTION_DOWN picks an object outside the landscape host; most handlers then return
    // early until the next down.
    private var isStageMissed = false
    // Set by a down that arrives during a drag or double touch, so the next timer tick is
    // swallowed instead of reporting a single detouch.
    private var isTooManyTouches = false
    private var isOneFingerDragging = false
    private var isDisposed: Boolean = false
    // Restarted on every down with the platform double-tap timeout, so a second down that finds it
    // running counts as a double touch.
    private lateinit var detouchTimer: DetouchTimer
    // Holds the last x used for horizontal drag deltas; while it is null, no new drag direction
    // can be latched.
    var dragTouchPoint: PointF? = null
    // Taken from getPointerTypeAt(0) on down, passed to getPointerIdAt on move, and switched in
    // onActionPointerUp.
    private var activePointerId = 0
    private var touchedDob: DisplayObject? = null
    @JvmField
    var onHorizontalSwipeStart: EventDispatcher<Any?> = EventDispatcher()
    @JvmField
    var onHorizontalSwipeEnd: EventDispatcher<Any?> = EventDispatcher()
    @JvmField
    var onVerticalSwipeStart: EventDispatcher<Any?> = EventDispatcher()
    @JvmField
    var onVerticalSwipeProgress: EventDispatcher<AbstractEvent> = EventDispatcher()
    @JvmField
    var onVerticalSwipeEnd: EventDispatcher<Any?> = EventDispatcher()
    @JvmField
    var onLandscapeTransformingChange: EventFlow<Any?> = EventFlow()
    @JvmField
    var onSingleDetouch: EventDispatcher<LibEvent> = EventDispatcher()
    // Listeners may consume this event to skip the default reset of the moment controller in
    // handleDoubleTouch().
    @JvmField
    var onDoubleTouch: EventFlow<LibEvent> = EventFlow()
    private val onStageMotion: LibEventListener<AbstractEvent>
    private val onInertiaScrollStep: LibEventListener<InertiaScrollHelper.InertiaEvent>
    private val onGlScroll: LibEventListener<RsScrollEvent>
    private val onGlScale: LibEventListener<RsScaleChangeEvent>
    private val onDetouchTime: LibEventListener<LibEvent>

    // Construction fails if the context has no stage or if the renderer is not a GlStageRenderer
    // backed by a YoGLSurfaceView.
    init {
        val stage = landscapeHost.context.stage
        if (stage == null) throw IllegalStateException("Required value was null.")
        this.stage = stage
        val yoGlSurfaceView = (landscapeHost.context.renderer as GlStageRenderer).glSurfaceView as YoGLSurfaceView
        glView = yoGlSurfaceView
        onStageMotion = object : LibEventListener<AbstractEvent> {
            override fun onEvent(value: AbstractEvent?) {
                if (this@LandscapeHostTouchController.isDisposed) {
                    return
                }
                val event = checkNotNull(value)
                if (event.consumed) {
                    return
                }
                // If reading the type throws, the error is reported and type stays -1, so the else
                // branch ignores the event.
                var type: Int = -1
                try {
                    type = event.type
                } catch (e: IllegalArgumentException) {
                    CrashReporter.putValue("e", event.toString())
                    CrashReporter.logException(e)
                }

                when (type) {
                    MotionEvent.ACTION_DOWN -> this@LandscapeHostTouchController.onActionDown(event)
                    MotionEvent.ACTION_MOVE -> this@LandscapeHostTouchController.onActionMove(event)
                    MotionEvent.ACTION_UP -> this@LandscapeHostTouchController.onActionUp()
                    MotionEvent.ACTION_POINTER_DOWN -> this@LandscapeHostTouchController.onActionPointerDown(event)
                    MotionEvent.ACTION_POINTER_UP -> this@LandscapeHostTouchController.onActionPointerUp(event)
                    MotionEvent.ACTION_CANCEL -> this@LandscapeHostTouchController.onActionCancel()
                    else -> return
                }
            }
        }
        onInertiaScrollStep = object : LibEventListener<InertiaScrollHelper.InertiaEvent> {
            override fun onEvent(value: InertiaScrollHelper.InertiaEvent?) {
                val event = value as InertiaScrollHelper.InertiaEvent
                this@LandscapeHostTouchController.onHorizontalStep(event.delta)
            }
        }
        onGlScroll = object : LibEventListener<RsScrollEvent> {
            override fun onEvent(value: RsScrollEvent?) {
                val event = value as RsScrollEvent
                // Only scroll gestures that start on the stage itself are handled.
                if (event.sourceEvent.displayObject != this@LandscapeHostTouchController.stage) {
                    return
                }
                if (this@LandscapeHostTouchController.isDisposed) {
                    return
                }
                // More than one active pointer switches panning on, which also raises
                // isLandscapeTransforming.
                if (event.secondEvent.actionIndex > 1 && !this@LandscapeHostTouchController.isPanning) {
                    this@LandscapeHostTouchController.setPanning(true)
                }
                // Panning moves the view only when no one-finger drag direction is latched;
                // dropping the drag point stops a drag from starting later in the same gesture.
                if (this@LandscapeHostTouchController.isPanning) {
                    if (!this@LandscapeHostTouchController.isVerticalDragged && !this@LandscapeHostTouchController.isHorizontalDragged) {
                        if (!this@LandscapeHostTouchController.isPanning) {
                            this@LandscapeHostTouchController.setPanning(true)
                        }
                        if (this@LandscapeHostTouchController.dragTouchPoint != null) {
                            this@LandscapeHostTouchController.cancelDrag()
                        }
                        // The distances are negated before being passed to shiftPan.
                        this@LandscapeHostTouchController.glPan(-event.distanceX, -event.distanceY)
                    }
                }
            }
        }
        onGlScale = object : LibEventListener<RsScaleChangeEvent> {
            override fun onEvent(value: RsScaleChangeEvent?) {
                if (this@LandscapeHostTouchController.isDisposed) {
                    return
                }
                val event = value as RsScaleChangeEvent
                if (event.sourceEvent.displayObject != this@LandscapeHostTouchController.stage) {
                    return
                }
                // One pointer turns zooming on, two turn it off, and any other count leaves the
                // flag unchanged.
                when (event.pointerCount) {
                    1 -> this@LandscapeHostTouchController.setZooming(true)
                    2 -> this@LandscapeHostTouchController.setZooming(false)
                }
                if (!this@LandscapeHostTouchController.isVerticalDragged && !this@LandscapeHostTouchController.isHorizontalDragged) {
                    if (this@LandscapeHostTouchController.dragTouchPoint != null) {
                        this@LandscapeHostTouchController.cancelDrag()
                    }
                    // Zoom is anchored at the focus x and the view's bottom edge; a raw factor of
                    // 1.25 is clamped to 1.1, so a zoom of 2.0 becomes 2.2.
                    val scaleFactor = computeZoomScaleFactor(event.scaleFactor)
                    val viewHeight = glView.height.toFloat()
                    this@LandscapeHostTouchController.glZoom(scaleFactor, event.focusX, viewHeight)
                }
            }
        }
        onDetouchTime = object : LibEventListener<LibEvent> {
            override fun onEvent(value: LibEvent?) {
                // A pending too-many-touches mark is cleared and swallows exactly one tick.
                if (this@LandscapeHostTouchController.isTooManyTouches) {
                    this@LandscapeHostTouchController.isTooManyTouches = false
                    return
                }
                // If a finger is still held when the timeout ends, no single detouch is reported.
                if (this@LandscapeHostTouchController.isPressed) {
                    return
                }
                this@LandscapeHostTouchController.handleSingleDetouch()
            }
        }
    }

    // Clears all drag state so onOneFingerMove cannot continue the drag; used when a pan or a
    // pinch takes over.
    private fun cancelDrag() {
        isPressed = false
        dragTouchPoint = null
        isVerticalDragged = false
        isHorizontalDragged = false
    }

    // Throws if the host has no landscape, and does nothing until the view has a default
    // transform.
    private fun glPan(deltaX: Float, deltaY: Float) {
        val landscape = landscapeHost.landscape ?: throw IllegalStateException("Required value was null.")
        val view = landscape.view
        if (view.defaultTransform == null) {
            return
        }
        view.shiftPan(deltaX, deltaY)
    }

    // Multiplies the current zoom, so repeated scale events compound; for example 1.1 twice gives
    // 1.21 times the zoom.
    private fun glZoom(zoomFactor: Float, centerX: Float, centerY: Float) {
        val landscape = landscapeHost.landscape ?: throw IllegalStateException("Required value was null.")
        val view = landscape.view
        if (view.defaultTransform == null) {
            return
        }
        view.setZoom(view.zoom * zoomFactor, centerX, centerY)
    }

    // Ignored if the last down missed the landscape; otherwise the moment controller is reset
    // unless a listener consumed the event.
    private fun handleDoubleTouch() {
        if (isStageMissed) return
        val event = LibEvent()
        onDoubleTouch.dispatch(event)
        if (event.consumed) {
            return
        }
        landscapeHost.context.model.momentController.reset()
    }

    private fun handleSingleDetouch() {
        val event = LibEvent()
        onSingleDetouch.dispatch(event)
    }

    private fun mainDispose() {
        if (!isMainStarted) return
    }

    // Posted from start(); it marks the controller started unless dispose() already ran.
    @SuppressLint("ObsoleteSdkInt")
    private fun mainStart() {
        if (isDisposed) return

        isMainStarted = true
    }

    private fun onActionCancel() {
        if (isStageMissed) return
        inertiaScrollHelper.cancel()
    }

    // A second down inside the timer window becomes a double touch, stops inertia and restarts the
    // timer for the tap-up check.
    private fun onActionDown(e: AbstractEvent) {
        isPressed = true
        isStageMissed = false
        val index = e.type
        val x = e.getPointerX(index)
        val y = e.getPointerY(index)
        activePointerId = e.getPointerTypeAt(0)
        dragTouchPoint = PointF(x, y)
        inertiaScrollHelper.stop()
        // A touch while the detouch timer is still running counts as a double touch
        if (!isDoubleTouch && !isHorizontalDragged && !isVerticalDragged) {
            isDoubleTouch = detouchTimer.isRunning()
        } else {
            isDoubleTouch = false
            isTooManyTouches = true
        }
        inertiaScrollHelper.onTouchDown(e)
        if (isDoubleTouch) {
            stop()
        }
        detouchTimer.reset()
        detouchTimer.start()
        // A null pick counts as a hit on the landscape; only a hit outside the host marks the
        // stage as missed.
        val touchedDob = stage.interactionManager.pick(x, y)
        this.touchedDob = touchedDob
        if (touchedDob != null && !landscapeHost.isDescendantOf(touchedDob)) {
            this.isStageMissed = true
            this.dragTouchPoint = null
            return
        }
        // Reached only when the touch landed on the landscape host or on nothing.
        dragTouchPoint = PointF(x, y)
    }

    private fun onActionMove(e: AbstractEvent) {
        if (isStageMissed) {
            return
        }
        if (isDoubleTouch) {
            return
        }
        var pointerId: Int
        // A result of -1 means the pointer is not present in this event, so the move is skipped.
        pointerId = e.getPointerIdAt(activePointerId)
        if (pointerId == -1) {
            return
        }
        // The index must stay below actionIndex, which this check uses as the pointer count.
        if (pointerId >= e.actionIndex) {
            Logger.warning("unexpected pointer index, index=" + pointerId + ", pointerCount=" + e.actionIndex + ", activePointerId=" + activePointerId)
            return
        }
        var x: Float
        var y: Float
        // Reading coordinates can throw; debug builds rethrow with the stack trace, and other
        // builds drop the move.
        try {
            x = e.getPointerX(pointerId)
            y = e.getPointerY(pointerId)
        } catch (exception: Exception) {
            if (Flags.isDebug) {
                throw RuntimeException(("\n" +
                        "    2, unexpected pointer index, index=" + pointerId + ", pointerCount=" + e.actionIndex + ", e2..." + "\n    " + ExceptionUtil.stackTraceOf(exception) + "\n    ").trimIndent())
            }
            return
        }
        // Drags are handled only with exactly one pointer whose type at index 0 is 0; otherwise
        // pan and scale listeners take over.
        isOneFingerDragging = e.actionIndex == 1 && e.getPointerTypeAt(0) == 0
        if (isOneFingerDragging) {
            onOneFingerMove(e, x, y)
        }
    }

    private fun onActionPointerDown(e: AbstractEvent) {
        if (isStageMissed) {
        }
    }

    // When the active pointer lifts while another remains, the drag point is moved to the other
    // pointer so the next horizontal delta starts from there instead of jumping.
    private fun onActionPointerUp(e: AbstractEvent) {
        if (isStageMissed) {
            return
        }
        val upPointerIndex = e.pointerCount
        val touchPoint = dragTouchPoint ?: return
        val upPointerId = e.getPointerTypeAt(upPointerIndex)
        if (activePointerId != upPointerId) {
            return
        }
        if (e.actionIndex == 0) {
            return
        }
        // The active pointer went up, continue dragging with the other one
        val newPointerIndex = if (upPointerIndex == 0) 1 else 0
        touchPoint.x = e.getPointerX(newPointerIndex)
        touchPoint.y = e.getPointerY(newPointerIndex)
        this.activePointerId = e.getPointerTypeAt(newPointerIndex)
    }

    // The drag flags are copied before being cleared, so swipe-end listeners run after the state
    // has been reset.
    private fun onActionUp() {
        if (isStageMissed) {
            return
        }
        inertiaScrollHelper.onTouchUp()
        if (isPanning) {
            setPanning(false)
        }
        isPressed = false
        dragTouchPoint = null
        val isHorizontalDragging = isHorizontalDragged
        if (isHorizontalDragged) {
            // Inertia continues only after horizontal drags, and its steps reach onHorizontalStep
            // through onInertiaScrollStep.
            inertiaScrollHelper.startInertia()
            isHorizontalDragged = false
        }
        val isVerticalDragging = isVerticalDragged
        if (isVerticalDragged) {
            isVerticalDragged = false
        }
        if (isDoubleTouch) {
            // The double touch fires only if this up comes before the timer restarted by the
            // second down expires.
            if (detouchTimer.isRunning()) {
                detouchTimer.stop()
                handleDoubleTouch()
            }
            isDoubleTouch = false
        }
        dragTouchPoint = null
        if (isHorizontalDragging) {
            onHorizontalSwipeEnd.dispatch(null)
        }
        if (isVerticalDragging) {
            isVerticalDragged = false
            onVerticalSwipeEnd.dispatch(null)
        }
    }

    // Shared by live drags and inertia steps; in right-to-left locales the direction flips so a
    // drag moves time the mirrored way.
    private fun onHorizontalStep(d: Float) {
        if (isStageMissed) return
        var step = d
        if (ErrorStrings.isRtl) {
            step = -step
        }
        stepTime(step)
        (stage.renderer as GlStageRenderer).glSurfaceView.requestRender()
    }

    // The direction is latched on the first move that has a drag point, using the event's
    // isPressed flag for horizontal and isDragging for vertical; starting either stops the detouch
    // timer so the gesture is not reported as a tap.
    private fun onOneFingerMove(e: AbstractEvent, x: Float, y: Float) {
        var isVerticalStarted = false
        var isHorizontalStarted = false
        if (dragTouchPoint != null && !isHorizontalDragged && !isVerticalDragged) {
            isHorizontalDragged = e.isPressed
            isVerticalDragged = e.isDragging
            if (isHorizontalDragged || isVerticalDragged) {
                detouchTimer.stop()
                isHorizontalStarted = isHorizontalDragged
                isVerticalStarted = isVerticalDragged
            }
        }
        if (isHorizontalDragged) {
            val dragTouchPoint = this.dragTouchPoint ?: throw IllegalStateException("Required value was null.")
            // Deltas are measured from the last x; with a previous x of 100 and a new x of 130,
            // time steps 30 px forward.
            val distance = x - dragTouchPoint.x
            dragTouchPoint.x = x
            onHorizontalStep(distance)
            inertiaScrollHelper.onTouchMove(e)
        }
        if (isVerticalDragged) {
            if (dragTouchPoint == null) {
                return
            }
        }
        // Start events are dispatched after the first step has been applied.
        if (isHorizontalStarted) {
            onHorizontalSwipeStart.dispatch(null)
        }
        if (isVerticalStarted) {
            onVerticalSwipeStart.dispatch(null)
        }
        if (isVerticalDragged) {
            onVerticalSwipeProgress.dispatch(e)
        }
    }

    // Only a real change updates the flag and recomputes the transforming state; setZooming works
    // the same way.
    private fun setPanning(isPanning: Boolean) {
        if (this.isPanning == isPanning) {
            return
        }
        this.isPanning = isPanning
        updateLandscapeTransforming()
    }

    private fun setZooming(isZooming: Boolean) {
        if (this.isZooming == isZooming) {
            return
        }
        this.isZooming = isZooming
        updateLandscapeTransforming()
    }

    // At 320 dpi a 64 px drag is 0.2 inch, giving 0.2 × 18,000,000 = 3,600,000 ms, or one hour.
    private fun stepTime(distance: Float) {
        val toad = landscapeHost.context.model.momentController
        // Each inch of horizontal drag shifts the time by five hours
        val diff = (distance / DeviceMetrics.getScreenDpi() * (3600000L * 5.0f).toLong()).toLong()
        toad.setTime(toad.moment.getLocalTimeMs() + diff)
    }

    // The change event is dispatched on both transitions, except when saving at the end returns
    // early because the view has no default transform.
    private fun updateLandscapeTransforming() {
        val willTransform = isPanning || isZooming
        if (isLandscapeTransforming == willTransform) {
            return
        }
        isLandscapeTransforming = willTransform
        if (!willTransform) {
            // The orientation is captured now, so the posted save targets the orientation active
            // when transforming ended.
            val orientation = stage.orientation
            val landscape = landscapeHost.landscape ?: throw IllegalStateException("Required value was null.")
            val view = landscape.view
            if (view.defaultTransform == null) {
                return
            }
            val landscapeInfo: LandscapeInfo = landscape.info ?: throw IllegalStateException("Required value was null.")
            val mainInfo = landscapeInfo.mainInfo
            // Store the current view transform in the landscape info for this orientation
            getPlatformFactoryAlt().post {
                val orientationInfo = mainInfo.getOrientationInfo(orientation)
                var transform = orientationInfo.transform
                if (transform == null) {
                    transform = LandscapeTransform()
                    orientationInfo.transform = transform
                }
                view.transform?.let {
                    transform.assign(it)
                }
                mainInfo.invalidateAll()
                mainInfo.apply()
                LandscapeInfoCollection.apply()
            }
        }
        onLandscapeTransformingChange.dispatch(null)
    }

    // isDisposed is set first so any event already in flight returns early; start() must have run,
    // since the helper and timer are lateinit.
    fun dispose() {
        isDisposed = true
        inertiaScrollHelper.onStep.remove(onInertiaScrollStep)
        inertiaScrollHelper.dispose()
        glView.onGlScroll.remove(onGlScroll)
        glView.onGlScale.remove(onGlScale)
        stage.onMotion.remove(onStageMotion)
        detouchTimer.stop()
        getPlatformFactoryAlt().execute { this.mainDispose() }
    }

    // The helper and timer are created before the listeners subscribe, because the handlers use
    // them immediately.
    fun start() {
        inertiaScrollHelper = InertiaScrollHelper()
        inertiaScrollHelper.onStep.add(onInertiaScrollStep)
        detouchTimer = DetouchTimer(ViewConfiguration.getDoubleTapTimeout().toLong(), 1)
        detouchTimer.onTick.add(onDetouchTime)
        stage.onMotion.add(onStageMotion)
        glView.onGlScroll.add(onGlScroll)
        glView.onGlScale.add(onGlScale)
        getPlatformFactoryAlt().post { this.mainStart() }
    }

    // Halts any running inertia; it is also called on double touch so a fling does not keep moving
    // time.
    fun stop() {
        inertiaScrollHelper.stop()
    }

    // Limits one scale step to between 0.9 and 1.1; for example 0.8 becomes 0.9 and 1.05 passes
    // through unchanged.
    private fun computeZoomScaleFactor(scaleFactor: Float): Float {
        var scaleFactor = scaleFactor
        scaleFactor = if (scaleFactor < 0.9f) {
            0.9f
        } else {
            if (scaleFactor > 1.1f) {
                1.1f
            } else {
                scaleFactor
            }
        }
        return scaleFactor
    }
}
