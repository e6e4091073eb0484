/*
 * Shows the weather update state of a moment model as a fading panel: a status label with a reload
 * button on one row, a station ("Change") button and a details line underneath. Listeners on the
 * moment model, the location's weather controller, the network monitor, a notification timer and
 * touch input all end in update(). update() rebuilds every widget from the current flags and
 * weather and sets the panel's target alpha. The widgets are created in doInit, so update() needs
 * init first; listeners are attached in doStageAdded and detached in doStageRemoved. When a
 * weather task finishes, its task tree is searched for a manual request, and a manual finish keeps
 * the result visible for a few seconds.
 */
package yo.lib.gl.ui.weather

import android.text.TextUtils
import app.core.textures.CoreView
import app.weather.PrecipitationAmounts
import app.core.lib.model.weather.WeatherTask
import app.ui.button.ButtonWidget
import app.ui.button.ControlTheme
import rs.lib.gl.ui.HorizontalContainer
import app.ui.button.IPressable
import lib.android.ui.widget.Panel
import rs.lib.gl.ui.layout.HorizontalLayout
import rs.lib.gl.ui.layout.VerticalLayout
import rs.lib.mp.CrashReporter
import rs.lib.mp.Flags
import rs.lib.mp.platform.PlatformFactory
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.network.InternetLock
import rs.lib.mp.network.NetworkMonitor
import rs.lib.mp.display.AbstractEvent as MotionEvent
import rs.lib.mp.display.TextureSprite
import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.BuilderTask as TaskWrapper
import rs.lib.mp.time.Timer as NotificationTimer
import yo.lib.mp.model.location.moment.ChangeFlags
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The content is a HorizontalContainer driven by the vertical root layout, so the row built in
 * doInit, the change button and the details button stack one under another.
 */
class WeatherStatePanel(myMomentModel: MomentModel) : Panel(HorizontalContainer(createRootLayout())) {
    /**
     * The single task whose finish and progress signals are listened to; it is set on launch or
     * adopted in doStageAdded, and cleared on finish or stage removal.
     */
    private var currentWeatherTask: ParentTask? = null
    private lateinit var horizontalContainer: HorizontalContainer
    private lateinit var labelButton: ButtonWidget
    private lateinit var reloadButton: ButtonWidget
    private lateinit var detailsButton: ButtonWidget
    private lateinit var changeButton: ButtonWidget
    private lateinit var pencilIcon: TextureSprite
    private lateinit var smallPencilIcon: TextureSprite
    private var currentError: RsError? = null
    private var isEditable = false
    private var myIsPressed = false

    /**
     * Starts false and is set only by the asynchronous check in doStageAdded and by connection
     * events, so the first update() treats the device as offline.
     */
    private var isConnected = false
    private var isWeatherTaskRunning = false
    private var isInternetLockEnabled = false

    /**
     * Copied from the finished task tree and used to pick the notification delay.
     */
    private var wasManualUpdate = false

    private val myMomentModel = myMomentModel
    @JvmField
    var onAction = EventFlow<String>()
    @JvmField
    var onErrorAction = EventFlow<Any?>()
    @JvmField
    var showWeatherErrorFeedback = true
    /**
     * Ticks call update(); while the timer runs, update() shows the error or weather text instead
     * of fading out.
     */
    private var notificationTimer = NotificationTimer(NOTIFICATION_DELAY, 1)

    /**
     * The state is read where the event arrives, but the field and update() are applied through
     * threadController, so panel state changes on the panel's thread.
     */
    private val onConnectionChange = object : LibEventListener<Any> {
        override fun onEvent(ev: Any?) {
            val connected = NetworkMonitor.isConnected()
            threadController.doAfter {
                isConnected = connected
                update()
            }
        }
    }

    /**
     * The refresh is posted asynchronously; the task it starts reaches this panel again through
     * onWeatherTaskLaunch.
     */
    private val onReloadAction = object : LibEventListener<LibEvent> {
        override fun onEvent(e: LibEvent?) {
            PlatformFactory.getInstance().postAsync {
                myMomentModel.location.weatherController.refresh(true)
            }
        }
    }

    /**
     * Only deltas flagged all or weather refresh the panel; other moment changes are ignored.
     */
    private val onMomentModelChange = object : LibEventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            val delta = (e as DeltaEvent).delta as ChangeFlags
            when {
                delta.all || delta.weather -> update()
            }
        }
    }

    private val onWeatherTaskLaunch = object : LibEventListener<LibEvent> {
        override fun onEvent(e: LibEvent?) {
            PlatformFactory.getInstance().checkThread()
            // A launch while another task is still tracked is reported but not rejected; the new
            // task is tracked from then on.
            if (currentWeatherTask != null) {
                CrashReporter.logException(IllegalStateException("myCurrentWeatherTask is not null"))
            }
            val c: ParentTask = (e as TaskEvent).task as ParentTask
            // A finished task would never fire onFinishSignal, so tracking it would leave
            // isWeatherTaskRunning true.
            if (c.isFinished()) {
                return
            }
            currentWeatherTask = c
            c.onProgressSignal.add(onWeatherTaskProgress)
            c.onFinishSignal.add(onWeatherTaskFinish)
            // The running flag and the "Updating weather..." text are applied later through
            // threadController, after this event is handled.
            threadController.doLater {
                isWeatherTaskRunning = true
                update()
            }
        }
    }

    private val onWeatherTaskFinish = object : LibEventListener<LibEvent> {
        override fun onEvent(e: LibEvent?) {
            // The finish must belong to the tracked task; with nothing tracked this throws.
            var finishedTask: ParentTask = currentWeatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
            val weatherTask: Task2? = currentWeatherTask
            if (weatherTask != null) {
                weatherTask.onFinishSignal.remove(this)
                weatherTask.onProgressSignal.remove(onWeatherTaskProgress)
            }
            // Cleared before the deferred block, so a new launch can be tracked without the "not
            // null" report.
            currentWeatherTask = null
            val isManualUpdate = hasManualTask(finishedTask)
            threadController.doLater {
                wasManualUpdate = isManualUpdate
                isWeatherTaskRunning = false
                // Only a manual update restarts the timer; wasManualUpdate was just set true, so
                // the delay is MANUAL_UPDATE_NOTIFICATION_DELAY (3000 ms) and the result stays
                // shown while it runs.
                if (isManualUpdate) {
                    notificationTimer.setDelay(if (wasManualUpdate) MANUAL_UPDATE_NOTIFICATION_DELAY else NOTIFICATION_DELAY)
                    notificationTimer.reset()
                    notificationTimer.start()
                }
                update()
            }
            // Read at once rather than deferred, so the next update() already knows whether
            // internet access is locked.
            isInternetLockEnabled = InternetLock.isLocked()
        }
    }

    /**
     * Attached and detached together with the finish listener; progress does not change the
     * display.
     */
    private val onWeatherTaskProgress = object : LibEventListener<LibEvent> {
        override fun onEvent(e: LibEvent?) {}
    }

    private val tickNotification = object : LibEventListener<LibEvent> {
        override fun onEvent(e: LibEvent?) {
            update()
        }
    }

    /**
     * return true if children task will update weather manually
     */
    private fun hasManualTask (c: ParentTask) : Boolean {
        // A weather task (itself a ParentTask) answers from its own request.
        if (c is WeatherTask) return c.request.isManual
        var result = false
        // Every child is visited even after a match; the result only ever flips from false to
        // true.
        c.getChildren().forEach { k->
            var c = k
            if (c is TaskWrapper) {
                // A wrapper is judged by the task it wraps; a wrapper without a target throws.
                c = c.target ?: throw NullPointerException("task.target is null")
            }
            // Recurses through nested ParentTasks and unwraps TaskWrappers; a leaf that is not a
            // weather task (cache read, download) is not manual. One manual weather task anywhere
            // in the tree is enough to return true.
            if (if (c is ParentTask) hasManualTask(c) else (c as? WeatherTask)?.request?.isManual == true) {
                result = true
            }
        }
        return result
    }

    /**
     * Every motion is marked handled; down presses the panel, move re-checks whether the pointer
     * is still over it, up may fire an action.
     */
    private val handleMotion = object : LibEventListener<MotionEvent> {
        override fun onEvent(e: MotionEvent?) {
            val ev = e as MotionEvent
            ev.handled = true
            when {
                ev.isDown() -> onTouchBegan(ev)
                ev.isMove() -> onTouchMove()
                ev.isUp() -> onTouchEnd(ev)
            }
        }
    }

    /**
     * The panel starts hidden and transparent; update() fades it in once there is something to
     * show.
     */
    init {
        name = "weatherStatePanel"
        isVisible = false
        alpha = 0f
    }

    /**
     * A down already consumed by a child, such as the reload button, does not press the panel.
     */
    private fun onTouchBegan(e: MotionEvent) {
        if (e.consumed) return
        setPressed(true)
    }

    /**
     * A tap fires only if the press began here, the pointer is still over the panel and no child
     * consumed the event. A visible change button wins and opens the current settings; otherwise
     * an error, if any, goes to onErrorAction. The press is cleared in every case.
     */
    private fun onTouchEnd(e: MotionEvent) {
        if (myIsPressed && this.isHit() && !e.consumed) {
            if (changeButton.isVisible) {
                onAction.dispatch(ACTION_CURRENT_SETTINGS)
            }
            else if (this.currentError != null) {
                onErrorAction.dispatch(null)
            }
        }
        setPressed(false)
    }

    private fun onTouchMove() {
        reflectPress()
    }

    /**
     * The pressed look needs both the press and the pointer over the panel, so dragging off
     * un-presses it; update() then re-decides visibility, since a press can keep the panel shown.
     */
    private fun reflectPress() {
        val pressed = myIsPressed && this.isHit()
        val pressable = this.skin as? IPressable
        pressable?.setPressed(pressed)
        update()
    }

    fun cancelPress() {
        setPressed(false)
    }

    /**
     * Stopping the timer keeps ticks from calling update() after disposal.
     */
    override fun doDispose() {
        notificationTimer.stop()

        super.doDispose()
    }

    /**
     * Requires the stage's UiManager, so it runs only with the panel on a stage; every widget
     * update() touches is created here.
     */
    override fun doInit() {
        val ui: UiManager = this.stage?.uiManager ?: throw NullPointerException("stage is null")
        val theme: ControlTheme = ui.theme as ControlTheme

        val core = CoreView.getInstance()
        val atlas = checkNotNull(core.uiAtlas)
        pencilIcon = atlas.createSprite("pencil")
        pencilIcon.setScaleX(1f)
        pencilIcon.setScaleY(1f)
        // A 0.8-scale pencil goes on the details button when editable; the full-size one goes on
        // the change button.
        smallPencilIcon = atlas.createSprite("pencil")
        smallPencilIcon.setScaleX(0.8f)
        smallPencilIcon.setScaleY(0.8f)

        val scale = ui.dpiScale
        val layout = HorizontalLayout()
        layout.setVerticalAlign(2)
        horizontalContainer = HorizontalContainer(layout)
        val hc = horizontalContainer
        hc.setAutoSize(true)
        val c = this.content
        c.addChild(hc)

        // The status label is a non-interactive button, drawn in the transparent button style
        // while touches pass through to the panel.
        val defLabel = ButtonWidget()
        val button = defLabel
        button.propagateTouch = true
        button.name = "yo-transparent-button"
        button.setAlphaKey("alpha")
        button.setColorKey("color")
        button.init()
        button.ensureLabel().setText("")
        button.setInteractive(false)
        labelButton = button
        hc.addChild(button)
        button.validate()

        val reloadButton = ButtonWidget()
        reloadButton.propagateTouch = true
        reloadButton.setAlphaKey("alpha")
        reloadButton.setColorKey("color")
        this.reloadButton = reloadButton
        reloadButton.name = "yo-transparent-button"
        reloadButton.clickSignal.add(this.onReloadAction)
        val sprite = atlas.createSprite("reload")
        reloadButton.setContent(sprite)
        // 0f * scale is zero for any scale, so the pivot stays at the icon's origin.
        val argDistance = 0f * scale
        reloadButton.setPivotX(argDistance)
        reloadButton.setPivotY(argDistance)
        // The minimum touch area is 44 points scaled by dpiScale; dpiScale 2 gives 88 × 88.
        reloadButton.minTouchWidth = 44 * scale
        reloadButton.minTouchHeight = reloadButton.minTouchWidth
        hc.addChild(reloadButton)

        val defChangeButton = ButtonWidget()
        val cb: ButtonWidget = defChangeButton
        cb.propagateTouch = true
        cb.name = "yo-transparent-button"
        cb.setAlphaKey("alpha")
        cb.setColorKey("color")
        cb.init()
        cb.setPaddingEnd(0f)
        cb.setMinHeight(0f)
        cb.ensureLabel().setText(ErrorStrings.get("Change"))
        cb.setContent(pencilIcon)
        cb.setAlignment(ButtonWidget.ALIGN_RIGHT)
        cb.setInteractive(false)
        changeButton = cb
        cb.validate()
        // Added to content, not the row, so it sits below the label; update() shows it only for a
        // station error.
        this.content.addChild(cb)
        cb.isVisible = false

        val defDetailsButton = ButtonWidget()
        val db = defDetailsButton
        db.name = "yo-transparent-button"
        db.propagateTouch = true
        db.setAlphaKey("alpha")
        db.setColorKey("color")
        db.init()
        db.setPaddingEnd(0f)
        db.setMinHeight(0f)
        val label = db.ensureLabel()
        label.setFontStyle(theme.smallFontStyle)
        // Long station text wraps at 300 points times dpiScale.
        label.setMaxWidth(300 * scale)
        db.setInteractive(false)
        db.setAlignment(ButtonWidget.ALIGN_CENTER)
        detailsButton = db
        db.isVisible = false
        db.validate()
        this.content.addChild(db)
    }

    /**
     * The row gap needs the stage's dpiScale, so it is set here; dpiScale 1.5 gives 15.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        threadController.checkThread()
        val stage = this.stage
        val scale = stage?.uiManager?.dpiScale ?: throw NullPointerException("stage is null")
        val layout = horizontalContainer.layout as HorizontalLayout
        layout.setGap(10 * scale)

        notificationTimer.onTick.add(this.tickNotification)
        onMotion.add(this.handleMotion)
        myMomentModel.eventDispatcher.add(this.onMomentModelChange)
        myMomentModel.location.weatherController.onTaskLaunch.add(this.onWeatherTaskLaunch)

        // The network check and monitor subscription run asynchronously, and their result is
        // applied through threadController.doLater. There a task already running in the weather
        // controller is adopted, since it launched before onWeatherTaskLaunch was attached and its
        // finish would otherwise go unseen.
        PlatformFactory.getInstance().doAsync {
            // A panel disposed before this block runs does not subscribe to the monitor.
            if (isDisposed) return@doAsync
            val monitor = NetworkMonitor
            val connected = monitor.isConnected()
            monitor.onChange.add(onConnectionChange)
            threadController.doLater {
                isConnected = connected
                if (currentWeatherTask == null) {
                    currentWeatherTask = myMomentModel.location.weatherController.currentTask
                    val c: Task2? = currentWeatherTask
                    if (c != null) {
                        c.onFinishSignal.add(this.onWeatherTaskFinish)
                        c.onProgressSignal.add(this.onWeatherTaskProgress)
                    }
                }
                update()
            }
        }
        // Runs at once with isConnected still false, so missing weather may read "No connection"
        // until the deferred update.
        update()
    }

    /**
     * The monitor and task are unhooked asynchronously, matching their subscription; the model,
     * controller, timer and motion listeners are removed right away.
     */
    override fun doStageRemoved() {
        PlatformFactory.getInstance().doAsync {
            NetworkMonitor.onChange.remove(this.onConnectionChange)
            val c: Task2? = currentWeatherTask
            if (c != null) {
                c.onFinishSignal.remove(this.onWeatherTaskFinish)
                c.onProgressSignal.remove(this.onWeatherTaskProgress)
                currentWeatherTask = null
            }
        }

        myMomentModel.eventDispatcher.remove(this.onMomentModelChange)
        myMomentModel.location.weatherController.onTaskLaunch.remove(this.onWeatherTaskLaunch)
        notificationTimer.onTick.remove(this.tickNotification)
        onMotion.remove(this.handleMotion)
        super.doStageRemoved()
    }

    fun getCurrentError(): RsError? {
        return this.currentError
    }

    /**
     * Editability also toggles whether the panel takes touches; detailsButton exists only after
     * doInit, hence the isInitialized guard.
     */
    fun setEditable(value: Boolean) {
        if (this.isEditable == value) return
        this.isEditable = value
        setInteractive(value)
        if (isInitialized) {
            detailsButton.setContent(if (value) smallPencilIcon else null)
        }
    }

    /**
     * Same-value calls return early, so reflectPress() and update() run only on a real change.
     */
    override fun setPressed (pressed: Boolean) {
        if (myIsPressed == pressed) return
        myIsPressed = pressed
        this.reflectPress()
    }

    /**
     * Must run on the panel's thread after doInit. It picks the weather source, sets the reload
     * button, chooses the label by priority, sets the change and details buttons, then the target
     * alpha.
     */
    fun update() {
        threadController.checkThread()
        val momentWeather = myMomentModel.weather
        val delta = myMomentModel.location.info
        val weatherSource = momentWeather.source

        var isCurrent = weatherSource == "current"
        var error = momentWeather.error
        var isThunder = momentWeather.isThunderstorm

        // With precipitation present, its description, error and flag replace the main weather's
        // for every decision below.
        if (momentWeather.hasPrecipitation()) {
            val su = momentWeather.precipitation
            isCurrent = (su.description == "current")
            error = su.error
            isThunder = su.isSnowing
        }

        // falls back to the station of the weather station info when the location has none
        val station = (if (isCurrent) delta?.stationInfo else null)

        // Needs a station (present only for current weather) of PWS or MADIS type, a connection,
        // and an error or isThunder; it drives the out-of-order text and the change button.
        val isWeatherError = station != null && station.isPwsOrMadis() && isConnected && (error != null || isThunder)
        // Reload shows only with no task running, an error, a connection, feedback on and not the
        // internet-lock error; an error while offline hides it.
        reloadButton.setVisible(!this.isWeatherTaskRunning && error != null && isConnected && showWeatherErrorFeedback && error.id != "internetAccessLocked")
        horizontalContainer.invalidateAll()
        // Kept for getCurrentError() and for onTouchEnd, which reports it on tap.
        currentError = error
        val errorString = if (error == null) null else ErrorStrings.get(if (error.errorMessage != null) error.errorMessage!! else "Update error")

        val isDay = !myMomentModel.astro.isSunBelowHorizon()

        var reflect = false
        var isError = false
        var isObserved = false

        val label = checkNotNull(labelButton.getLabel())
        // The first matching case wins: running task, error while the timer runs, no weather,
        // isThunder, then the normal state; reflect records whether the panel should show.
        when {
            isWeatherTaskRunning -> {
                label.setText(ErrorStrings.get("Updating weather") + "...")
                labelButton.setContent(null)
                reflect = true
            }
            // Errors show only while the notification timer runs; otherwise an error falls through
            // to the later cases.
            error != null && showWeatherErrorFeedback && error.id != "internetAccessLocked" && notificationTimer.isRunning() -> {
                label.setText(ErrorStrings.get(errorString ?: "Update error"))
                reflect = true
                isError = true
            }
            !momentWeather.available -> {
                val noWeatherError = ErrorStrings.get("No weather")
                label.setText(if (isConnected) noWeatherError else ErrorStrings.get("No connection"))
                reflect = true
            }
            isThunder && showWeatherErrorFeedback && !isInternetLockEnabled -> {
                val srcString = ErrorStrings.get("Weather expired")
                val cutString = if (momentWeather.hasPrecipitation()) ErrorStrings.get("Forecast displayed") else srcString
                label.setText(if (isWeatherError) ErrorStrings.get("Station is out of order") else cutString)
                reflect = true
                isObserved = true
            }
            else -> {
                // With the timer stopped the label keeps its last text and the panel shows only
                // while pressed with press feedback on. After an error-free manual refresh the
                // weather shows for 3000 ms, then an update() after the timer stops fades it out.
                if (!notificationTimer.isRunning()) {
                    reflect = (Flags.isPressEnabled && myIsPressed)
                } else {
                    label.setText(PrecipitationAmounts.formatWeather(momentWeather, isDay))
                    reflect = true
                }
            }
        }

        labelButton.setVisible(true)

        changeButton.setVisible(isWeatherError && (isError || isObserved))
        if (changeButton.isVisible) {
            if (station != null) changeButton.setText(station.getName())
            else changeButton.setText(ErrorStrings.get("Change"))
        }

        // A panel that is hidden and should stay hidden skips the details and alpha work.
        if (!reflect && !isVisible) {
            return
        }

        // Details hide only while a task runs with no error and no connection; layout is
        // invalidated just when this flips.
        val showDetails = !(isWeatherTaskRunning && error == null && !isConnected)
        if (detailsButton.isVisible != showDetails) {
            detailsButton.isVisible = showDetails
            this.content.invalidate()
            this.invalidate()
        }

        if (showDetails) {
            val isCurrent = momentWeather.source == "current"
            var text = ""
            // Station text appears only for current weather with a named station: "district -
            // name" when the district differs, with an "Airport" prefix for stations that are not
            // PWS or MADIS.
            if (isCurrent && station != null && station.getName() != null) {
                var s = station.getName()
                text = s ?: ""
                s?.let {
                    val district = station.districtName
                    if (district != null && district != s) {
                        s = "$district - $s"
                    }
                    text = if (station.isPwsOrMadis()) s!! else ErrorStrings.get("Airport") + " " + s
                }
            }

            // In the observed state a second line gives the time, taken from precipitation
            // durationMs when there is precipitation, otherwise from the update time.
            if (station != null && isObserved) {
                val time = momentWeather.updateTime.timeMillis
                text += "\n" + ErrorStrings.get("Observed") + " " + PrecipitationAmounts.formatTime(if (momentWeather.hasPrecipitation()) momentWeather.precipitation.durationMs else time)
            }
            // Offline with weather available, the whole details text becomes "No connection".
            if (!isConnected && momentWeather.available) {
                text = ErrorStrings.get("No connection")
            }

            detailsButton.ensureLabel().setText(text)
            // Empty text hides the details button even when showDetails is true.
            detailsButton.setVisible(!TextUtils.isEmpty(text))
            detailsButton.invalidate()
            this.invalidate()
        }

        if (reflect) {
            // A panel about to appear starts again from alpha 0, so the fade to 1 begins
            // transparent.
            if (!isVisible) this.alpha = 0f
        }

        this.setTargetAlpha(if (reflect) 1f else 0f)
        this.invalidate()
        labelButton.invalidate()
        horizontalContainer.invalidate()
        this.validate()
    }

    companion object {
        const val ACTION_CURRENT_SETTINGS = "currentSettings"
        /**
         * Initial timer delay in ms; the automatic-update choice in onWeatherTaskFinish.
         */
        private const val NOTIFICATION_DELAY = 1000L
        private const val MANUAL_UPDATE_NOTIFICATION_DELAY = 3000L

        private fun createRootLayout(): VerticalLayout {
            val layout = VerticalLayout()
            layout.setHorizontalAlign(5)
            return layout
        }
    }
}
