/*
 * Hosts a landscape scene as a display container: a root layer holds a "views" part, into which
 * one view is placed at a time, and lifecycle calls (init, attach, detach, dispose, play, layout,
 * context changes, half-day ticks) are forwarded to that root layer with overridable hooks around
 * them. init must run before attach, since attach reads the lateinit context and the stage that
 * init sets. Content-loading tasks are gathered under a watcher task, and their errors are stashed
 * for a later retry through resumeContentTasks. Season loads are counted through paired start and
 * finish calls, and onSeasonLoadFinish fires when the count returns to zero.
 */
package app.client.render.core.landscape.scene

import app.landscape.LabeledLandscapeItem
import app.landscape.LandscapeLayer
import app.landscape.LandscapePart
import app.landscape.LandscapeView
import app.core.textures.CoreView
import app.landscape.region.context.LandscapeContext
import app.landscape.region.context.LandscapeDelta
import rs.lib.mp.LogBuffer
import rs.lib.mp.Logger
import rs.lib.mp.RsLib
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.PointF
import rs.lib.mp.display.Renderer
import rs.lib.mp.gl.ScaleTransform
import rs.lib.mp.strings.MathUtil
import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import yo.lib.gl.stage.landscape.LandPart
import yo.lib.gl.stage.landscape.MpPrecipiBox
import yo.lib.gl.stage.sky.ClassicSkyPart
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoDelta

open class Landscape2 : DisplayObjectContainer() {
    /**
     * Set only through setView; the view getter throws while it is null, so landPart, skyPart,
     * projector, width, height and skyHorizonLevel all need setView to have run first.
     */
    private var _view: LandscapeView? = null
    @JvmField
    var assetsDir: String? = null
    var climateId: String? = null
    lateinit var context: LandscapeContext

    /**
     * The new value is stored before threadController.checkThread() runs.
     */
    var info: LandscapeInfo? = null
        set(value) {
            field = value
            threadController.checkThread()
        }

    val assetsTextureDir: String?
        get() {
            return assetsDir
        }

    var isAttached = false

    /**
     * Becomes true at the start of init(), before doInit and rootPart.init run.
     */
    var isInitialised: Boolean = false
        private set

    /**
     * Equal values are ignored; before init or after dispose only the field changes, with no call
     * to rootPart, the hook or onPlayChange.
     */
    var isPlay: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (isInitialised && !isDisposed) {
                rootPart.setPlay(value)
                doPlayChange(value)
                onPlayChange.fire()
            }
        }

    private var precipiBox: MpPrecipiBox? = null

    /**
     * Raised by notifyOnSeasonLoadStart and lowered by notifyOnSeasonLoadFinish; any nonzero value
     * makes isSeasonLoading true.
     */
    private var seasonLoadRequestCounter = 0

    var onInit: EventFlow<LibEvent> = EventFlow()

    /**
     * When landscape interacts with the outside world in normal course of the life,
     * it dispatches this event with a payload (item).
     */
    @JvmField
    var onHostEvent = EventFlow<LibEvent>()

    /**
     * Dispatched when all pending season loads have finished.
     */
    @JvmField
    var onSeasonLoadFinish = EventFlow<LibEvent>()

    @JvmField
    var onViewChange: EventFlow<LibEvent> = EventFlow()

    @JvmField
    var onPlayChange: EventFlow<Any> = EventFlow()

    @JvmField
    var onTransformChange: EventFlow<Any> = EventFlow()

    /**
     * Stays -1 until setViewport accepts a nonzero size.
     */
    var viewportWidth: Int = -1
        protected set

    var viewportHeight: Int = -1
        protected set

    /**
     * Filled by onContentError, swapped out and retried by resumeContentTasks, and checked by
     * haveContentTasks.
     */
    private var contentErrorEvents = ArrayList<TaskEvent>()

    val view: LandscapeView
        get() {
            return _view ?: throw IllegalStateException("Required value was null.")
        }

    val landPart: LandPart
        get() = view.landPart

    val skyPart: ClassicSkyPart
        get() = view.skyPart

    val hasProjector: Boolean
        get() {
            return view.hasProjector
        }

    val projector: ScaleTransform
        get() {
            return view.projector
        }

    val width: Int
        get() {
            return view.width
        }

    val height: Int
        get() {
            return view.height
        }

    val skyHorizonLevel: Int
        get() {
            return view.skyHorizonLevel
        }

    protected var tempPoint: PointF = PointF()

    /**
     * Declared above the init block on purpose: properties initialise in textual order, so moving
     * it below would leave it null when the init block registers it. Consuming the event keeps the
     * error inside the watcher; any event that isn't a TaskEvent fails the cast.
     */
    private val onContentError = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent?) {
            val taskEvent: TaskEvent = event as TaskEvent
            contentErrorEvents.add(taskEvent)
            taskEvent.consume()
        }
    }

    @JvmField
    val rootPart: LandscapeLayer
    val viewContainerPart: LandscapePart
    val contentTask: ParentTask

    var constructionStack: Exception? = null

    /**
     * Throws while the landscape is not on a stage.
     */
    val renderer: Renderer
        get() {
            val stage = this.stage ?: throw IllegalStateException("Required value was null.")
            return stage.renderer
        }

    /**
     * Throws NullPointerException with no stage; a stage that is not a CoreView fails the cast
     * instead.
     */
    val yostage: CoreView
        get() {
            val stage = this.stage
                ?: throw NullPointerException("null cannot be cast to non-null type yo.lib.mp.gl.core.YoStage")
            return stage as CoreView
        }

    /**
     * rootPart receives this landscape, then gets the "views" part; contentTask is set up as a
     * watcher whose errors go to onContentError; constructionStack records the call stack at
     * construction time.
     */
    init {
        isPlay = false
        rootPart = LandscapeLayer(this)
        viewContainerPart = LandscapePart("views")
        rootPart.add(viewContainerPart)
        contentTask = ParentTask()
        contentTask.name = "Landscape content watcher"
        contentTask.setWatcher(true)
        contentTask.onErrorSignal.add(onContentError)
        constructionStack = Exception()
    }


    private val onViewTransformChange: LibEventListener<LibEvent> = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent?) {
            onTransformChange.fire()
        }
    }

    val isSeasonLoading: Boolean
        get() {
            return seasonLoadRequestCounter != 0
        }

    /**
     * Calls go in this order: thread check, flag, stage, context, info, asset path, subclass hook,
     * root init, onInit. The precipitation box comes last and needs doCreatePrecipiBox to be
     * overridden, because the base version throws.
     */
    fun init(context: LandscapeContext, info: LandscapeInfo) {
        threadController.checkThread()
        isInitialised = true
        setStage(context.stage)
        this.context = context
        this.info = info
        assetsDir = info.getLocalPath()

        doInit()
        rootPart.init()
        onInit.fire()
        val box = doCreatePrecipiBox(context)
        rootPart.add(box)
        precipiBox = box
    }

    /**
     * When info is given it replaces this.info and gets the change listener; without it the
     * current info is kept but not subscribed. Hooks run around rootPart.attach in the order
     * doAttach, attach, doAfterAttach.
     */
    @JvmOverloads
    fun attach(info: LandscapeInfo? = null) {
        isAttached = true
        doAttach()
        rootPart.attach()
        doAfterAttach()
        if (info != null) {
            this.info = info
            info.onChange.add(onInfoChange)
        }
        context.changeEvents.add(onLandscapeContextChange)

        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        stage.onHalfDayTick.add(onHalfDayTick)
    }

    /**
     * Listeners are removed first, then the precipitation box is disposed, then the root part and
     * the subclass hook detach.
     */
    fun detach() {
        isAttached = false

        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        stage.onHalfDayTick.remove(onHalfDayTick)
        context.changeEvents.remove(onLandscapeContextChange)
        info?.onChange?.remove(onInfoChange)

        precipiBox?.dispose()
        rootPart.detach()
        doDetach()
    }

    fun dispatchHostEvent(item: LabeledLandscapeItem) {
        onHostEvent.dispatch(item)
    }

    private val onInfoChange: LibEventListener<LibEvent> = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent?) {
            val delta: LandscapeInfoDelta = (event as DeltaEvent).delta as LandscapeInfoDelta
            // Layout is deferred through threadController.post and runs only for deltas whose all
            // flag is set.
            threadController.post {
                if (delta.all) {
                    layout()
                }
            }
        }
    }

    private val onLandscapeContextChange: LibEventListener<DeltaEvent> = object : LibEventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            val delta: LandscapeDelta = (event as DeltaEvent).delta as LandscapeDelta
            // The subclass hook runs before the root part gets the delta.
            doLandscapeContextChange()
            rootPart.landscapeContextChange(delta)
        }
    }

    fun layout() {
        rootPart.layout()
    }

    /**
     * The root part is disposed before the container's children are.
     */
    override fun doBeforeChildrenDispose() {
        rootPart.dispose()
    }

    override fun doDispose() {
        contentTask.onErrorSignal.remove(onContentError)
        info?.let {
            // info is disposed here only when its threadController differs from the main
            // thread's: a thread's own copy, not the shared main-thread info.
            if (it.threadController != RsLib.getMainThreadController()) {
                it.dispose()
            }
        }
        super.doDispose()
    }

    /**
     * Inserts mc before the first visible child that is closer than targetDistance.
     */
    fun nestAtDistance(parent: DisplayObjectContainer, mc: DisplayObject, targetDistance: Float) {
        // Children are scanned in order; invisible ones are counted but never stop the scan.
        // Example: visible distances 10, 8 and 3 with target 5 stop at 3, so mc goes in at index
        // 2. If no child is closer, index equals n and mc is appended.
        var index = 0
        val n = parent.children.size
        if (n > 0) {
            for (i in 0 until n) {
                val child = parent.getChildAt(i)
                if (child.isVisible) {
                    var childDistance = child.distance
                    // A non-NaN pseudoZ overrides distance after division by the projector scale,
                    // for example pseudoZ 6 at scale 2 gives 3.
                    if (!java.lang.Float.isNaN(child.pseudoZ)) {
                        var projectorScale = 1f
                        if (view.hasProjector) {
                            projectorScale = view.projector.scale
                        }
                        childDistance = child.pseudoZ / projectorScale
                    }
                    if (childDistance < targetDistance) break
                }
                index++
            }
        }

        parent.addChildAt(mc, index)
    }

    fun notifyOnSeasonLoadFinish() {
        // An unmatched finish makes the counter negative; the exception includes LogBuffer.buffer,
        // and the counter stays negative.
        seasonLoadRequestCounter--
        if (seasonLoadRequestCounter < 0) {
            throw RuntimeException(
                (
                    "\n" +
                            "    seasonLoadRequestCounter < 0, log...\n" +
                            "    " + LogBuffer.buffer + "\n" +
                            "    "
                ).trimIndent()
            )
        }
        // Fires only when the last pending load finishes, so overlapping loads produce one event.
        if (seasonLoadRequestCounter == 0) {
            onSeasonLoadFinish.fire()
        }
    }

    fun notifyOnSeasonLoadStart() {
        seasonLoadRequestCounter++
    }

    fun opened() {
        rootPart.opened()
    }

    open fun setupScreenshot(shotId: String, callback: Runnable) {
    }

    open fun setupVideoCapture(trackId: String) {
    }

    open protected fun doContributePreloadTask(parent: ParentTask) {
    }

    /**
     * Subclass contributions are added first, then the root part's composite task if it returns
     * one; the parent is returned even when empty.
     */
    fun createPreloadTask(): Task2 {
        val parent = ParentTask()
        parent.name = "Landscape preload, landscape=" + this
        doContributePreloadTask(parent)
        val task = rootPart.requestCompositePreloadTask()
        task?.let {
            parent.add(it)
        }
        return parent
    }

    /**
     * Failures of the added task reach contentErrorEvents through onContentError.
     */
    fun contentLoadTaskStart(task: Task2) {
        threadController.checkThread()
        contentTask.add(task)
    }

    /**
     * The list is swapped out before retrying, so errors raised by the retries land in the new
     * list rather than the one being iterated. Both flags pass unchanged to each retry callback.
     */
    fun resumeContentTasks(first: Boolean, second: Boolean) {
        if (contentErrorEvents.size == 0) return
        val list = contentErrorEvents
        contentErrorEvents = ArrayList<TaskEvent>()
        val n = list.size
        for (i in 0 until n) {
            val taskEvent = list[i]
            if (taskEvent == null) {
                continue
            }
            taskEvent.retryCallback?.onRetry(first, second)
        }
    }

    /**
     * The same view is ignored. The old view is removed and unsubscribed, and the new one is added
     * only when it is not already a child of the views part.
     */
    fun setView(value: LandscapeView) {
        val old = _view
        if (old == value) {
            return
        }
        if (old != null) {
            viewContainerPart.remove(old)
            old.onTransformChange.remove(onViewTransformChange)
        }
        val viewContainerPart = viewContainerPart
        if (viewContainerPart != value.parent) viewContainerPart.add(value)
        value.onTransformChange.add(onViewTransformChange)
        _view = value
        onViewChange.fire()
    }

    /**
     * Reports whether failed content-task events are waiting for resumeContentTasks.
     */
    fun haveContentTasks(): Boolean {
        return contentErrorEvents.size != 0
    }

    fun specialEvent(s: String) {
        rootPart.specialEvent(s)
    }

    /**
     * An unchanged size returns early. A zero in either dimension, for example (0, 600), is logged
     * and rejected, keeping the previous size and skipping layout.
     */
    fun setViewport(viewportWidth: Int, viewportHeight: Int) {
        if (MathUtil.isEqual(this.viewportWidth, viewportWidth) && MathUtil.isEqual(
                this.viewportHeight,
                viewportHeight
            )
        ) {
            return
        }
        if (viewportWidth == 0 || viewportHeight == 0) {
            Logger.logSevere("Landscape.setViewWidth(), unexpected input, viewportWidth=$viewportWidth, viewportHeight=$viewportHeight")
            return
        }
        this.viewportWidth = viewportWidth
        this.viewportHeight = viewportHeight
        layout()
    }

    protected open fun doInit() {
    }

    protected open fun doAttach() {
    }

    protected open fun doAfterAttach() {
    }

    protected open fun doDetach() {
    }

    protected open fun doPlayChange(value: Boolean) {
    }

    protected open fun doLandscapeContextChange() {

    }

    /**
     * Subscribed in attach and removed in detach.
     */
    private val onHalfDayTick: LibEventListener<Any> = object : LibEventListener<Any> {
        override fun onEvent(event: Any?) {
            rootPart.halfDayTick()
        }
    }

    /**
     * Subclasses must override this, because init calls it and the base version throws.
     */
    open fun doCreatePrecipiBox(context: LandscapeContext): MpPrecipiBox {
        throw NullPointerException()
    }

    companion object {
        const val OPEN_TIMEOUT_MS: Long = 2000
        const val DEFAULT_FLASH_SCALE: Float = 1.3333334f
        private var DISABLE_SMOKE: Boolean = false

        fun isSmokeDisabled(): Boolean {
            return DISABLE_SMOKE
        }
    }
}
