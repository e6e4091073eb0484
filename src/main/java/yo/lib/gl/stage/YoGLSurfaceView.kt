/*
 * Hosts the app's GL stage in a GLSurfaceView. It sets up the EGL context and config, and attaches
 * a GlStageRenderer whose stage is an AndroidYoStage. Each touch is copied and queued to the stage
 * on the GL thread, while gesture detectors turn the same touch into scroll and scale events on
 * onGlScroll and onGlScale. When Logger.skipSuperPause is set, the real pause waits until the
 * renderer reports that it has paused. Subclasses supply doGlSurfaceCreated.
 */
package yo.lib.gl.stage

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.view.GestureDetectorCompat
import rs.lib.mp.Logger
import lib.android.event.EventDispatcher
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.Flags
import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.getPlatformFactoryAlt
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.Renderer
import rs.lib.mp.display.ScaleChangeEvent
import rs.lib.mp.display.ScrollEvent
import rs.lib.mp.display.Stage
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import lib.android.sprite.RenderTouchEvent

abstract class YoGLSurfaceView(val c: Context) : GLSurfaceView(c) {
    /**
     * onTouchEvent sets this before feeding the detectors, so the checkNotNull calls in their
     * callbacks rely on that order.
     */
    private var currentGlEvent: AbstractEvent? = null
    var isPaused = false
        private set
    /**
     * True once the deferred pause from onPausedRender has really paused the GL thread, so
     * onResume knows it must resume it.
     */
    internal var isSuperPause = false
    @JvmField
    var isSurfaceCreated = false
    @JvmField
    val onSurfaceCreated = EventDispatcher<LibEvent>()
    @JvmField
    val onGlTouch = EventFlow<AbstractEvent>()
    val onGlScroll = EventFlow<ScrollEvent>()
    val onGlScale = EventFlow<ScaleChangeEvent>()
    @JvmField
    val renderer = GlStageRenderer("app", this, object : Stage.StageFactory {
        override fun create(renderer: rs.lib.mp.display.Renderer): Stage {
            return AndroidYoStage(renderer)
        }
    })

    private var simpleGestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val t = System.currentTimeMillis()
            // Copies that the queued block owns and recycles after dispatch on the GL thread.
            val e1 = MotionEvent.obtain(e1)
            val e2 = MotionEvent.obtain(e2)
            val parentEvent = checkNotNull(currentGlEvent)
            val downEvent = RenderTouchEvent(e1, t)
            val moveEvent = RenderTouchEvent(e2, t)
            val scrollEvent = ScrollEvent(parentEvent, downEvent, moveEvent, distanceX, distanceY)
            queueEvent {
                onGlScroll(scrollEvent)
                e1.recycle()
                e2.recycle()
            }
            return true
        }
    })
    private var scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The last argument tells the callbacks apart: 1 for begin, 0 while scaling, 2 for
            // end.
            val scaleEvent = ScaleChangeEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 0)
            queueEvent { onGlScale(scaleEvent) }
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            val scaleEvent = ScaleChangeEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 1)
            queueEvent { onGlScale(scaleEvent) }
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            val scaleEvent = ScaleChangeEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 2)
            queueEvent { onGlScale(scaleEvent) }
        }
    })

    private val onGlSurfaceCreatedHandler = LibEventListener<Any> {
        isSurfaceCreated = true
        doGlSurfaceCreated()
        onSurfaceCreated.dispatch(LibEvent("created"))
    }

    private val onPausedRender = LibEventListener<Any> {
        // Runs later, so it checks again that the view is still paused and not already
        // super-paused before calling the real pause.
        getPlatformFactoryAlt().post {
            if (!isPaused) return@post
            if (isSuperPause) return@post
            isSuperPause = true
            super.onPause()
        }
    }

    init {
        val sdk = Build.VERSION.SDK_INT
        // Both branches request GLES 2, but only newer devices, other than this tablet on SDK 19,
        // get the custom context factory.
        val isSamsungTab = sdk == 19 && Build.MODEL.indexOf("Samsung Galaxy Tab") == 0
        if (sdk > 18 && !isSamsungTab) {
            setEGLContextClientVersion(2)
            setEGLContextFactory(ContextFactory())
        } else {
            setEGLContextClientVersion(2)
        }
        renderer.pausedSignal.add(onPausedRender)
        renderer.eventDispatcher.add(onGlSurfaceCreatedHandler)
        try {
            // Asks for 8-bit RGBA and a stencil size of 1, with a 16-bit depth buffer only for
            // this model. If this fails, the error is logged and the default chooser stays.
            if (Build.MODEL == "Impress Cube") {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
            } else {
                super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        // GLSurfaceView needs the context factory and config chooser set before setRenderer, so
        // this must follow them.
        setRenderer(renderer)
        setRenderMode(RENDERMODE_CONTINUOUSLY)
        if (Logger.preserveEglContext) {
            setPreserveEGLContextOnPause(true)
        }
        if (Build.VERSION.SDK_INT >= 19 && !Flags.quickScaleEnabled) {
            scaleGestureDetector.isQuickScaleEnabled = false
        }
    }

    val threadController: ThreadController
        get() = renderer.threadController as ThreadController

    protected val stage: Stage
        get() = renderer.getStage()

    fun dispose() {
        // The thread controller is paused only if a surface ever existed. The listeners are
        // removed before the renderer is released.
        if (isSurfaceCreated) {
            renderer.threadController.setPaused(true)
        }
        doDispose()
        renderer.pausedSignal.remove(onPausedRender)
        renderer.eventDispatcher.remove(onGlSurfaceCreatedHandler)
        renderer.release()
    }

    protected abstract fun doGlSurfaceCreated()

    fun onAppActivityResume() {
        Logger.log("AppGlSurface.onAppActivityResume()")
    }

    override fun onPause() {
        isPaused = true
        // With skipSuperPause, the GL thread keeps running here, and the real pause comes from
        // onPausedRender.
        if (Logger.skipSuperPause) return

        super.onPause()
    }

    override fun onResume() {
        if (isPaused) {
            isPaused = false
        }

        // If the deferred pause never happened, the GL thread was never paused, so there is
        // nothing to resume.
        if (Logger.skipSuperPause && !isSuperPause) return

        super.onResume()
        isSuperPause = false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        getPlatformFactoryAlt().ensureInit()
        val time = System.currentTimeMillis()
        // The stage gets a copy on the GL thread, while the detectors, doTouchEvent and onGlTouch
        // get the original event on this thread.
        val ourEvent = MotionEvent.obtain(e)
        val glEvent = RenderTouchEvent(ourEvent, time)
        currentGlEvent = glEvent
        queueEvent {
            if (renderer.stage2 == null) return@queueEvent
            stage.handleTouchEvent(glEvent, time)
            val ourEvent = glEvent.nativeEvent as MotionEvent
            ourEvent.recycle()
        }
        simpleGestureDetector.onTouchEvent(e)
        scaleGestureDetector.onTouchEvent(e)
        val result = doTouchEvent(e)
        val now = System.currentTimeMillis()
        val originalEvent = RenderTouchEvent(e, now)
        onGlTouch(originalEvent)
        return result
    }

    protected open fun doDispose() {
    }

    /**
     * Returning true keeps the view receiving the rest of the gesture.
     */
    protected open fun doTouchEvent(e: MotionEvent) = true
}
