/*
 * Holds one location's moment state: time, weather, sun and moon model, and day. The child objects
 * are created on the first setActive call, which init makes. Changes collect in a pending
 * ChangeFlags through getOrCreateDelta, and each call re-invalidates a ValidationTask. When that
 * task runs, the validator starts weather, updates astro, activates the day, then dispatches the
 * flags as one DeltaEvent and clears them. While active, the model listens to the location's
 * onChange and turns location loads into flags.
 */
package yo.lib.mp.model.location.moment

import app.weather.Weather
import rs.lib.mp.Logger
import rs.lib.mp.RsRunnable
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.thread.ValidateAction as ValidationTask
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.LocationLoadOptions
import yo.lib.mp.model.location.store.LocationStore
import yo.host.settings.DebugConfig

class MomentModel(@JvmField var location: Location2, private val name: String) {
    lateinit var moment: Moment
    lateinit var momentController: LocalTimeAnimator
    lateinit var weatherController: MomentWeatherController
    lateinit var weather: Weather
    lateinit var astro: SunMoonModel
    lateinit var day: MomentDay
    /**
     * Pending change flags since the last dispatch, or null when nothing is pending; the validator
     * clears it.
     */
    private var delta: ChangeFlags? = null
    private var event: DeltaEvent? = null
    private var enabled: Boolean = false
    @JvmField
    var eventDispatcher: EventFlow<DeltaEvent> = EventFlow<DeltaEvent>()
    private val validationTask: ValidationTask

    /**
     * The license the moment is shown under; a state change invalidates the whole moment.
     */
    @JvmField
    val license = License()

    /**
     * The moment's location as the app keeps it: [LocationStore.reset] goes back home.
     */
    @JvmField
    val locationStore = LocationStore().also { it.location = location; it.momentModel = this }
    /**
     * Per-instance number taken from the shared counter and used only in log text and the task
     * name.
     */
    private var uin: Long = 0
    /**
     * Platform factory captured at construction; the validator compares it with the current one
     * and logs a mismatch.
     */
    private val thread = rs.lib.mp.getPlatformFactory()
    private val validator = object : RsRunnable {
        override fun run() {
            if (thread != rs.lib.mp.getPlatformFactory()) {
                Logger.logSevere("Thread mismatch")
            }
            // Children are refreshed before dispatch so listeners see updated weather, astro and
            // day state.
            weatherController.start()
            astro.ensureUpdated()
            day.activate()
            val delta = delta
            // A run with no pending flags logs and dispatches nothing.
            if (delta == null) {
                Logger.logSevere("MomentModel.validate(), delta is null, uin=" + uin)
                return
            }
            val event = DeltaEvent(LibEvent.changeType, delta)
            // The event is stored and the flags cleared before dispatch, so any change a listener
            // makes goes into fresh flags and schedules another validation.
            this@MomentModel.event = event
            this@MomentModel.delta = null
            eventDispatcher.dispatch(event)
        }
    }

    private val deltaListener = object : LibEventListener<LibEvent> {
        override fun onEvent(value: LibEvent?) {
            val deltaEvent = value as DeltaEvent
            // Events from the location's onChange are expected to carry LocationLoadOptions; any
            // other delta type fails this cast.
            val delta = deltaEvent.delta as LocationLoadOptions
            // A reload of location info re-applies its time offset to the moment; with null info
            // nothing is flagged.
            if (delta.all || delta.info) {
                val info = location.info
                if (info != null) {
                    moment.timeZone = info.timeOffset
                    moment.apply()

                    getOrCreateDelta().temperatureRange = delta
                }
            }
            // Any weather change in the load marks everything changed.
            if (delta.weather != null) {
                getOrCreateDelta().all = true
            }
        }
    }

    fun start() {
        validationTask.start()
    }

    fun dispose() {
        // Listeners are removed first, so deactivation raises no events. The task is cancelled
        // before it is disposed, and the children are disposed only if setActive ever created
        // them.
        eventDispatcher.removeAll()
        this.setActive(false)
        validationTask.cancel()
        validationTask.dispose()
        if (this::moment.isInitialized) {
            this.momentController.dispose()
            this.weatherController.dispose()
            this.weather.dispose()

            this.astro.dispose()
            this.day.dispose()
        }
    }


    fun invalidate() {
        getOrCreateDelta().all = true
    }

    fun isAstroReady(): Boolean {
        // Needs the children created, which init ensures through setActive(true).
        return astro.isSunBelowHorizon()
    }

    fun getOrCreateDelta(): ChangeFlags {
        // Must be called on the location's thread. Within one cycle every call returns the same
        // flags object, and every call schedules validation again.
        this.location.threadController.checkThread()
        val delta = this.delta ?: ChangeFlags().also {
            this.delta = it
        }
        validationTask.invalidate()
        return delta
    }

    fun setActive(active: Boolean) {
        // Repeating the current state does nothing.
        if (this.enabled == active) return
        this.enabled = active
        if (!this::moment.isInitialized) {
            this.moment = Moment()
            this.momentController = LocalTimeAnimator(moment)
            this.weather = Weather()
            this.weatherController = MomentWeatherController(this, weather)
            this.astro = SunMoonModel(this)
            this.day = MomentDay(this)
        }
        if (active) {
            val info = location.info
            if (info != null) {
                this.moment.timeZone = info.timeOffset
                this.moment.apply()
            }
        }
        this.weatherController.setActive(active)
        this.astro.setEnabled(active)
        this.day.setEnabled(active)
        if (!active) {
            location.onChange.remove(deltaListener)
        } else {
            location.onChange.add(deltaListener)
            // Activating subscribes to location changes and asks for a full refresh.
            getOrCreateDelta().all = true
        }
    }

    override fun toString(): String {
        var s = "Moment..."
        s += "\n" + this.moment.toString()
        s += "\nMomentWeather..."
        s += "\n" + this.weather.toString()
        s += "\n"
        return s
    }

    /**
     * Changing state to a new value marks the whole moment changed; setting the same value or
     * changing source does not.
     */
    inner class License {
        var source: String? = null

        var state: DebugConfig.LicenseType = DebugConfig.LicenseType.FREE
            set(value) {
                if (field == value) return
                field = value
                getOrCreateDelta().all = true
            }
    }

    companion object {
        /**
         * Shared by all instances, so the first model gets uin 1.
         */
        private var uinCounter: Long = 0
    }


    /**
     * Must stay below the property declarations: setActive needs validationTask, validator and
     * deltaListener already set, because getOrCreateDelta invalidates the task.
     */
    init {
        uinCounter += 1
        this.uin = uinCounter
        this.validationTask = ValidationTask(validator, "MomentModel.validate(), name=" + this.name + ", uin=" + uin)
        this.setActive(true)
    }
}
