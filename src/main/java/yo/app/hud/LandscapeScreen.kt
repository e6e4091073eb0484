/*
 * Hosts the landscape and the HUD on one box and wires the screen's controllers together.
 * afterPreload() adds the landscape host and touch controller, builds the widgets, attaches the
 * landscape listeners, calls createControllers() and then starts the debug, parallax and UI scheme
 * controllers. doBeforeChildrenDispose() undoes this, skipping the parts that only exist once
 * preloaded. The landscape switch and transform listeners keep the HUD conflict level current.
 * beginDrag(), onDragProgress() and finishPendingDrag() drive the inspector folder during a
 * vertical drag, and message bubbles are counted as open dialogs, with changeEvent announcing when
 * that count leaves or returns to zero.
 */
package yo.app.hud

import app.landscape.region.context.LandscapeContext
import app.core.textures.CoreView
import app.waitscreen.SmoothGradientCover
import lib.android.AndroidApp
import lib.android.DeviceInfo
import lib.android.event.EventDispatcher
import app.timeline.tween.TweenFactory
import app.ui.button.HudConflict
import rs.lib.mp.Flags
import rs.lib.mp.animator.ObjectAnimator
import rs.lib.mp.event.Event
import rs.lib.mp.event.LibEventListener as EventListener
import rs.lib.mp.layout.box.Box
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.DisplayObjectUtil
import rs.lib.mp.display.PointF
import rs.lib.mp.display.Quad
import rs.lib.mp.display.TextureSprite as Sprite
import yo.activity.MainFragment
import yo.activity.SparkEffect
import yo.app.App
import yo.app.hud.landscape.LandscapeTarget
import yo.app.game.AppLandscape
import yo.app.game.InspectorFolderController
import yo.app.game.MessageBubble
import yo.app.game.NanoMonitor
import yo.app.game.ParallaxPanelController
import yo.app.badge.PromoPanel
import yo.app.game.minigame.Game
import yo.app.social.SocialLinksWidget
import yo.app.landscape.DebugBar
import yo.app.landscape.DebugPanelController
import yo.app.landscape.UiSchemeController
import yo.host.prefs.HostPrefs
import yo.lib.gl.stage.LandscapeHost
import yo.lib.gl.stage.LandscapeHostTouchController
import app.landscape.LandscapeView
import yo.lib.gl.stage.landscape.Landscape

/**
 * Subclasses build their controllers in createControllers(); the lateinit controller properties
 * below are only assigned there, so reading any of them earlier throws
 * UninitializedPropertyAccessException.
 */
abstract class LandscapeScreen(val app: App) : Box() {
    /** Where the HUD's items open landscapes. */
    val landscapeTarget: LandscapeTarget by lazy { LandscapeTarget(app) }

    /**
     * Dispatched with a null event, and only when hasOpenDialogs() flips between true and false.
     */
    @JvmField
    val changeEvent = EventDispatcher<Event>()

    var uiController: UiController? = null
        protected set

    protected var skyController: SkyController? = null

    lateinit var liveButtonController: LiveButtonController
        protected set

    lateinit var alarmPromptController: AlarmPromptController
        protected set

    lateinit var eventBox: PromoPanel

    lateinit var nanoMonitor: NanoMonitor

    lateinit var parallaxPanelController: ParallaxPanelController
        protected set

    lateinit var precipitationChanceController: PrecipitationChanceController
        protected set

    lateinit var refreshSwitchController: PullRefreshController
        protected set

    lateinit var reportWeatherButton: AntennaButton
        protected set

    lateinit var restoreLandscapeViewButtonController: UndoButtonController
        protected set

    /**
     * The field is assigned before the controllers are told, so each of them reads the new mode;
     * InfoFlowController, for one, turns error feedback off at mode 2. Setting the value to its
     * current mode does nothing, but any other change touches seven lateinit controllers and
     * therefore needs createControllers() to have run.
     */
    var viewMode = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
            invalidate()
            liveButtonController.updateFocusState()
            timeIndicatorController.update()
            inspectorFolderController.update()
            restoreLandscapeViewButtonController.requestVisibilityUpdate()
            precipitationChanceController.onResume()
            infoFlowController.update()
            reportWeatherButton.invalidateVisibility()
        }

    protected lateinit var timeBarContainer: DisplayObjectContainer

    lateinit var timeBarController: TimeBarController
        protected set

    lateinit var timeIndicatorController: TimeIndicatorController
        protected set

    @JvmField
    protected val background = Quad()

    @JvmField
    protected var game: Game? = null

    protected lateinit var copyrightBar: SocialLinksWidget

    /**
     * The social links bar is the copyright bar created in afterPreload.
     */
    protected val socialLinksWidget: SocialLinksWidget
        get() = copyrightBar

    /**
     * Throws IllegalStateException when the debug panel controller has no bar.
     */
    protected val debugBar: DebugBar
        get() = checkNotNull(debugPanelController.getBar())

    private lateinit var hudReadConflict: HudConflict

    /**
     * hudReadConflict is created in afterPreload(), so calling this before then throws.
     */
    open fun getHudReadConflict(): HudConflict = hudReadConflict

    lateinit var infoFlowController: InfoFlowController
        protected set

    lateinit var headerController: HeaderController
        protected set

    lateinit var forecastPanelController: ForecastPanelController
        protected set

    lateinit var hud: Hud
        protected set

    @JvmField
    var marginX = 0f

    @JvmField
    var marginY = 0f

    /**
     * Written by setHudBottom(); getPanelTop() adds marginY to it, e.g. hudTop 120 and marginY 8
     * put the panels at 128.
     */
    var hudTop: Float = 0f

    /**
     * The bottom of the HUD is the top of the free landscape area below it.
     */
    protected fun setHudBottom(value: Float) {
        hudTop = value
    }

    /**
     * Where the panels under the HUD (info flow, powered-by line) start.
     */
    protected fun getPanelTop(): Float = hudTop + marginY

    lateinit var inspectorFolderController: InspectorFolderController
        protected set

    private var gradientStorage: SmoothGradientCover? = null

    /**
     * Created on first read with direction 3 and then reused for the screen's lifetime.
     */
    protected val gradient: SmoothGradientCover
        get() {
            var cover = gradientStorage
            if (cover == null) {
                cover = SmoothGradientCover()
                cover.setDirection(3)
                gradientStorage = cover
            }
            return cover
        }

    private var landscape: Landscape? = null

    lateinit var debugPanelController: DebugPanelController
        protected set

    private lateinit var uiSchemeController: UiSchemeController

    private var preloaded = false

    protected val isPreloaded: Boolean
        get() = preloaded

    /**
     * Looked up through app.view on every access rather than stored.
     */
    private val landscapeHost: LandscapeHost
        get() = getLandscapeHolder().host

    lateinit var landscapeHostTouchController: LandscapeHostTouchController
        private set

    /**
     * Moves the transform listener to the new landscape only when the landscape object actually
     * changed, so a repeated switch event does not add it twice; the conflict level is recomputed
     * in either case.
     */
    private val landscapeSwitchListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            if (landscape !== getLandscape()) {
                landscape?.onTransformChange?.remove(transformListener)
                landscape = getLandscape()
                getLandscape().onTransformChange.add(transformListener)
            }
            updateHudConflict()
        }
    }


    private val transformListener = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            updateHudConflict()
        }
    }

    /**
     * The refresh runs on the main thread, and isDisposed is checked when the posted task runs
     * because the screen can be disposed between posting and running.
     */
    protected val refreshListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            AndroidApp.getInstance().mainThreadController.post {
                if (!isDisposed) {
                    refreshFragment()
                }
            }
        }
    }

    /**
     * Bubbles shown through createBubble() and not yet closed.
     */
    private var openDialogCount = 0

    // Reused for the horizon position of message bubbles
    private val tempPoint = PointF()

    init {
        background.setColor(0)
    }

    /** The screen itself answers what its HUD items ask for (e.g. [landscapeTarget]). */
    fun getController(): LandscapeScreen = this

    fun getTouchController(): LandscapeHostTouchController = landscapeHostTouchController

    /**
     * The header bar (location button and menu).
     */
    fun getTopBar(): HeaderController = headerController

    fun getLandscapeView(): LandscapeView = getLandscape().view

    /**
     * Shows [text] (already localized) in a bubble over the landscape.
     */
    fun showMessage(text: String) = createBubble(text)

    fun getLandscapeHolder(): AppLandscape {
        return app.view.landscapeHolder
    }

    fun getLandscape(): Landscape {
        return landscapeHost.getLandscape()
    }

    fun getLandscapeContext(): LandscapeContext {
       return getLandscapeHolder().getContext()
    }

    fun hasOpenDialogs(): Boolean {
        return openDialogCount != 0
    }

    /**
     * Only a move between zero and nonzero fires changeEvent: 0→1 and 1→0 fire, 1→2 does not.
     */
    private fun updateOpenDialogCount(count: Int) {
        if (openDialogCount == count) {
            return
        }
        var hadDialogs = hasOpenDialogs()
        openDialogCount = count
        if (hadDialogs != hasOpenDialogs()) {
            changeEvent.dispatch(null)
        }

    }

    /**
     * Set by beginDrag() when the drag is allowed to move the inspector folder, and cleared by
     * finishPendingDrag().
     */
    private var awaitingDrag: Boolean = false
    private var dragStartY = 0f
    private var dragOrigin: Float = 0f

    /**
     * A drag that stopped exactly at 0 or 1 goes through finishSwipe(); one left in between snaps
     * to the nearer end, so 0.6 opens the folder while 0.5 closes it. The forecast panel and time
     * bar are made interactive again in every case, undoing beginDrag().
     */
    fun finishPendingDrag() {

        if (awaitingDrag) {
            awaitingDrag = false
            var v = inspectorFolderController.openPhase
            if (v == 0f || v == 1f) {
                inspectorFolderController.finishSwipe()
            } else {
                var isOpen = v > 0.5
                inspectorFolderController.setOpenState(isOpen)
            }
        }
        forecastPanelController.panel.setInteractive(true)
        timeBarController.view.setInteractive(true)
    }

    /**
     * The time bar cursor follows progress even when the folder is not being dragged. Folder phase
     * example: a closed folder (origin 0) with dragStartY 0.1 and progress 0.4 gives 0.3, and the
     * result is clamped to 0..1.
     */
    open fun onDragProgress(progress: Float) {
        timeBarController.timeBar.cursor.setAlphaPhase(progress)
        if (awaitingDrag) {
            var phase = (dragOrigin + progress - dragStartY).coerceIn(0f, 1f)
            inspectorFolderController.setDragPhase(phase)
        }
    }

    /**
     * The folder must already exist (createFolder() called), since its open state is read here.
     */
    fun beginDrag(y: Float, isTodayView: Boolean) {
        val stage = checkNotNull(this.stage)
        dragStartY = y
        var isPortrait = stage.isPortraitOrientation()
        // The drag is taken only off tablets in landscape, only when the folder UI is native or
        // HostPrefs is enabled, and only toward the other state: from the today view it can open a
        // closed folder, and from the folder it can close an open one.
        awaitingDrag = !(DeviceInfo.isTablet && !isPortrait)
                && !(!inspectorFolderController.isNativeUi && !HostPrefs.isEnabled()) && inspectorFolderController.folder.isOpen() != isTodayView
        if (awaitingDrag) {
            if (!isTodayView) {
                // A drag starting on the open folder makes the indicator non-expandable while it
                // runs.
                inspectorFolderController.folderView.setExpandable(false)
            }
            // The drag starts from the folder's current end, or from the controller's current
            // phase when the UI is native.
            dragOrigin = if (inspectorFolderController.folder.isOpen()) 1f else 0f
            if (inspectorFolderController.isNativeUi) {
                dragOrigin = inspectorFolderController.openPhase
            }
            inspectorFolderController.startSwipe(isTodayView)

        }
        // Interaction stays off for the whole drag until finishPendingDrag() restores it.
        forecastPanelController.panel.setInteractive(false)
        timeBarController.view.setInteractive(false)

    }

    fun onDoubleTouch(e: Event?) {
        e as Event
        // Only debug and testing builds act on a double touch, and only then is the event marked
        // consumed.
        if (Flags.isDebug || Flags.isTesting) {
            (app.fragment as MainFragment).handleGlAction()
            e.consumed = true
        }
    }

    /**
     * Called from afterPreload() after the landscape listeners are attached and before the debug,
     * parallax and UI scheme controllers are created.
     */
    protected abstract fun createControllers()

    /**
     * Does nothing when the app has no fragment.
     */
    protected open fun refreshFragment() {
        (app.fragment as MainFragment?)?.openLocationSearch()
    }

    open fun setBackgroundInteractive(value: Boolean) {
        background.setInteractive(value)
    }

    /**
     * Just puts the dimming background above the HUD, or takes it away.
     */
    open fun setVisibleAnimated(value: Boolean) {
        setBackgroundVisible(value, orderAboveHud)
    }

    open fun setBackgroundVisible(value: Boolean, order: Int) {
        // Any order other than orderAboveHud inserts the background at the HUD's own index, which
        // pushes it under the HUD.
        var index = if (order == orderAboveHud) children.indexOf(hud) + 1 else children.indexOf(hud)
        DisplayObjectUtil.nestChildAt(this, background, value, index)
        // The background is black, so this dims at half strength.
        background.setAlpha(0.5f)
        invalidate()
    }

    fun afterPreload() {
        preloaded = true
        val landscapeHost = getLandscapeHolder().host
        addChild(landscapeHost)
        landscapeHostTouchController = LandscapeHostTouchController(landscapeHost)
        landscapeHostTouchController.onDoubleTouch.addHandler(::onDoubleTouch)
        landscapeHostTouchController.start()
        copyrightBar = SocialLinksWidget(this)
        // The links are drawn in the UI's small font.
        copyrightBar.font = checkNotNull(checkNotNull(stage).uiManager.theme).smallFontStyle
        eventBox = PromoPanel(app)
        val landscapeContext = getLandscapeHolder().getContext()
        nanoMonitor = NanoMonitor(landscapeContext)
        hudReadConflict = HudConflict()
        landscapeHost.onLandscapeSwitch.add(landscapeSwitchListener)
        val landscape = landscapeHost.getLandscape()
        landscape.onTransformChange.add(transformListener)
        this.landscape = landscape
        createControllers()

        debugPanelController = DebugPanelController(app)
        debugPanelController.init()
        parallaxPanelController = ParallaxPanelController(app)
        parallaxPanelController.start()
        val uiManager = checkNotNull(stage).uiManager
        val uiScheme = UiSchemeController(uiManager, landscapeHost)
        uiScheme.start()
        this.uiSchemeController = uiScheme
        // Runs whatever was queued on the screen's thread while the setup was in progress.
        threadController.queue.flush()
    }

    override fun doBeforeChildrenDispose() {
        // Only a preloaded screen has a touch controller to release.
        if (preloaded) {
            landscapeHostTouchController.onDoubleTouch.remove(::onDoubleTouch)
            landscapeHostTouchController.dispose()
        }
        background.dispose()
        landscapeHost.onLandscapeSwitch.remove(landscapeSwitchListener)
        if (landscape != null) {
            landscape!!.onTransformChange.remove(transformListener)
            landscape = null
        }
        if (preloaded) {
            uiSchemeController.dispose()
            eventBox.dispose()
            nanoMonitor.dispose()
            debugPanelController.release()
            parallaxPanelController.stop()
            // The refresh controller is built by subclasses, which may not create it.
            if (this::refreshSwitchController.isInitialized) {
                refreshSwitchController.dispose()
            }
        }
    }

    private var screenshotMode = 0

    /**
     * 0 is the normal layout. For a screenshot (1) the screen keeps the stage size; the square
     * screenshot (2) lays the screen out as wide as it is tall.
     */
    fun setScreenshotMode(mode: Int) {
        if (screenshotMode == mode) {
            return
        }
        screenshotMode = mode
        val stage = stage ?: return
        val w = stage.width.toFloat()
        setSize(w, if (mode == 2) w else stage.height.toFloat())
    }

    fun removeGame() {
        // Throws when no game was added.
        removeChild(checkNotNull(game))
        invalidate()
    }

    private var yTween: ObjectAnimator? = null
    /**
     * Starts as NaN, which is never equal to anything, so the first call always passes the early
     * return.
     */
    private var hudY: Float = Float.NaN

    protected fun animateHudY(y: Float) {
        if (hudY == y) {
            return
        }
        hudY = y
        var tween = yTween
        // The first call snaps the HUD straight to y; later calls tween to the new y over 250 ms.
        if (tween == null) {
            tween = TweenFactory.yTween(hud)
            tween.setDuration(250)
            yTween = tween
            hud.setY(y)
        }
        tween.setFloatValues(y)
        // A running tween is cancelled and restarted toward the new target.
        if (tween.isRunning) {
            tween.cancel()
        }
        tween.start()
    }

    fun addGame(game: Game) {
        addChild(game)
        this.game = game
        invalidate()
        apply()
    }

    /**
     * Covers the band from hudTop down to the sky horizon (mapped from the land container into
     * screen coordinates) when the horizon lies below hudTop; otherwise it takes the screen
     * height. The band is at least 200 dp-scaled pixels tall and grows about its centre: with a
     * scale of 2 the minimum is 400, so a 300-pixel band moves its top up by 50.
     */
    fun createHeartSprite(): SparkEffect {
        var width = width
        var top = hudTop
        var bottom = height
        var view = getLandscape().view
        var skyHorizonPoint = PointF()
        skyHorizonPoint.y = view.skyHorizonLevel.toFloat()
        var localPoint = skyHorizonPoint
        view.landPart.container.localToGlobal(localPoint, localPoint)
        globalToLocal(localPoint, localPoint)
        var skyBottom = localPoint.y
        if (!skyBottom.isNaN() && hudTop < skyBottom) {
            bottom = skyBottom - top
        }
        var stage = checkNotNull(this.stage)
        val m = stage.uiManager.dpiScale
        val maxSize = 200 * m
        if (bottom < maxSize) {
            top -= (maxSize - bottom) / 2
            bottom = maxSize
        }
        val effect = SparkEffect(getLandscapeHolder().getContext())
        effect.sparkSymbol = "Heart"
        effect.x = 0f
        effect.y = top
        effect.width = width
        effect.height = bottom
        var tree = CoreView.getThreadInstance().coreTexturesRepo.spriteTreeTask
        val spriteSymbol = checkNotNull(tree.spriteTree)
        val sprite = spriteSymbol.buildDobForKey(effect.sparkSymbol) as Sprite
        // Hearts are drawn between 20 and 40 dp-scaled pixels wide, whatever the sprite's texture
        // width.
        effect.scaleMin = 20 * m / sprite.width
        effect.scaleMax = effect.scaleMin * 2
        effect.maxAlpha = if (getLandscapeContext().lightModel.isDark()) 0.15f else 0.45f
        effect.timerStart = 6000L
        effect.maxSparks = 7
        return effect
    }

    /**
     * Centring on x switches off the bubble's vertical anchor, so the y set here is its top.
     */
    private fun createMessageBubble(text: String): MessageBubble {
        val view = app.view
        val stageHolder = view.stageHolder
        val uiManager = stageHolder.uiManager
        var stage = uiManager.stage
        val landscapeView = getLandscape().view
        val container = landscapeView.landPart.container
        tempPoint.y = landscapeView.skyHorizonLevel.toFloat()
        container.localToGlobal(tempPoint, tempPoint)
        globalToLocal(tempPoint, tempPoint)
        var skyBottom = tempPoint.y
        val bubble = MessageBubble(stage, this)
        bubble.centerX = width / 2f
        bubble.y = hudTop
        // The bubble sits a fifth of the way from hudTop down to the horizon, e.g. hudTop 100 and
        // horizon 600 give 200; without a horizon below the HUD it sits at hudTop.
        if (!skyBottom.isNaN() && hudTop < skyBottom) {
            var top = hudTop
            bubble.y = top + (skyBottom - top) * 0.2f
        }
        bubble.setAlignment(MessageBubble.ALIGN_CENTER)
        bubble.setSizeFactor(1.2f)
        bubble.setFadeInDuration(2.4f)
        bubble.setLifetimeMs(4000L)
        val alpha = uiManager.getValue("alpha") as Float
        val textColor = uiManager.getValue("color") as Int
        bubble.color = textColor
        bubble.alpha = alpha
        val label = bubble.createLabel()
        label.setText(text)
        label.setMaxWidth(600 * uiManager.dpiScale)
        val skyModel = getLandscape().view.skyModel
        val whiteAlphaAnimator = skyModel.whiteAlphaAnimator
        // The sky's white alpha fades to 0 over 1 s while the message shows and returns to 1 over
        // 2 s when the bubble finishes, unless the screen was disposed by then.
        whiteAlphaAnimator.setFloatValues(0f)
        whiteAlphaAnimator.setDuration(1000L)
        whiteAlphaAnimator.start()
        bubble.onFinished.addListener(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                if (!isDisposed) {
                    var animator = skyModel.whiteAlphaAnimator
                    animator.setFloatValues(1f)
                    animator.setDuration(2000L)
                    animator.start()
                }
            }
        })
        return bubble
    }


    fun createBubble(text: String) {
        val bubble = createMessageBubble(text)
        // The close listener is attached before the count is raised and the bubble shown, so every
        // bubble shown here is also counted back down.
        bubble.onClosed.addListener(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                updateOpenDialogCount(openDialogCount - 1)
            }
        })
        updateOpenDialogCount(openDialogCount + 1)
        bubble.show()
    }

    /**
     * A level of -1 in the manifest means no conflict and is passed on as -1. Otherwise the level
     * is mapped to a screen y: height 1000, container scale 0.5, view height 1200, level 400 and
     * vector scale 2 give 1000 + 0.5 × (−1200 + 800) = 800, truncated to an Int.
     */
    open fun updateHudConflict() {
        var landscapeInfo = checkNotNull(getLandscape().info)
        var hudLevel = landscapeInfo.getManifest().getDefaultView().hudConflictLevel
        var top = -1
        if (hudLevel != -1) {
            var landscape = getLandscape()
            var landscapeView = landscape.view
            var landscapePart = landscapeView.landPart
            var landscapeContainer = landscapePart.container
            top = (height + landscapeContainer.getScale() * (-landscapeView.getHeight() + hudLevel * landscapeView.getVectorScale())).toInt()
        }
        hudReadConflict.setLevel(top)
    }

    /**
     * setBackgroundVisible() compares only with orderAboveHud, so any other value, orderBelowHud
     * included, places the background under the HUD.
     */
    companion object {
        /**
         * Display object order to set something above the hud
         */
        private var orderAboveHud = 1

        /**
         * Display object order to set something below hud
         */
        private var orderBelowHud = 2
    }
}
