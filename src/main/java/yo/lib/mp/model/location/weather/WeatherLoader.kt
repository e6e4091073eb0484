package yo.lib.mp.model.location.weather

import app.core.lib.model.weather.WeatherTask
import app.weather.WeatherRequest
import app.weather.cache.LoadFromCacheTask
import app.weather.cache.WeatherRecord
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.PlatformKt
import rs.lib.mp.RsError
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import rs.lib.mp.time.Timer
import yo.lib.mp.model.location.Location2

/**
 * Loads one kind of weather ([requestId]) for a location through a [WeatherTask] and keeps the
 * record it got. [onChange] is dispatched after each record change; [onTaskLaunch] when a task
 * starts. With auto update on, the loader reloads when its record expires, [setDelay] later.
 */
abstract class WeatherLoader(@JvmField val location: Location2, val requestId: String) {
    @JvmField
    val onChange = EventFlow<LibEvent>()

    @JvmField
    val onTaskLaunch = EventFlow<LibEvent>()

    var currentTask: WeatherTask? = null
        private set

    var record: WeatherRecord? = null
        private set

    @JvmField
    var error: RsError? = null

    /**
     * Time of the last successful download of the record, 0 when unknown.
     */
    @JvmField
    var updatedAtMs: Long = 0

    /**
     * Settings of the loads this loader starts (type, enabled, prefetch, mode); each load copies
     * them into a new request for the location's resolved id.
     */
    val request = WeatherRequest(null, requestId)

    var isEnabled: Boolean
        get() = request.enabled
        set(value) {
            request.enabled = value
        }

    private var isAutoUpdate = false

    private var delayMs = 0L

    private val updateTimer = Timer(1000L, 1)

    /**
     * Record changes are shown with a transition (off in tests).
     */
    var isAnimated = false

    // The task finishes on the main thread; its record is taken on the location's thread.
    private val finishListener = LibEventListener<LibEvent> { e ->
        val task = (e as TaskEvent).task as WeatherTask
        location.threadController.run { onTaskFinish(task) }
    }

    init {
        updateTimer.onTick.add { load(false, false, true) }
    }

    /**
     * The location's provider for this request, or null for the selected/default one.
     */
    val requestedProviderId: String?
        get() = location.locationManager.getProviderId(location.info, requestId)

    val isLoaded: Boolean
        get() = record?.hasWeather == true

    val isRunning: Boolean
        get() = currentTask != null

    fun createRequest(): WeatherRequest? {
        val id = location.resolvedId ?: return null
        val type = request.requestId
        val r = WeatherRequest(id, type, location.locationManager.resolveProviderId(location.info, type))
        if (type == WeatherRequest.CURRENT) r.stationId = location.info?.getStation()?.getId()
        r.prefetch = request.prefetch
        r.mode = request.mode
        return r
    }

    /**
     * Starts loading unless a task runs already (that task is returned then). Null when the
     * location is not resolved yet or loading is off, or when called off the main thread (the task
     * is then started there).
     */
    @JvmOverloads
    fun load(manual: Boolean = false, force: Boolean = false, background: Boolean = false): WeatherTask? {
        currentTask?.let { return it }
        if (!isEnabled) return null
        val request = createRequest() ?: return null
        request.manual = manual
        request.forceUpdate = force
        request.background = background || request.prefetch
        // Weather tasks run on the main thread, where the weather manager and its cache live.
        var started: WeatherTask? = null
        PlatformKt.getMainThreadController().run { started = startTask(request) }
        return started
    }

    private fun startTask(request: WeatherRequest): WeatherTask {
        currentTask?.let { return it }
        val task = WeatherTask(request)
        currentTask = task
        task.onFinishSignal.once(finishListener)
        val e = TaskEvent(TaskEvent.START)
        e.target = task
        onTaskLaunch.dispatch(e)
        location.locationManager.weatherLoader.onStartSignal.dispatch(e)
        task.start()
        return task
    }

    fun reload(manual: Boolean): WeatherTask? = load(manual, true, false)

    /** A reload, as the weather state panel's reload button names it. */
    fun refresh(manual: Boolean): WeatherTask? = reload(manual)

    private fun onTaskFinish(task: WeatherTask) {
        if (currentTask === task) {
            currentTask = null
        }
        if (task.isCancelled) return
        // A record for another location (the location switched meanwhile) is dropped.
        if (task.request.locationId != location.resolvedId) return
        error = task.error
        // A failed download keeps the record it had, and the location hears of the error.
        setRecord(task.record ?: record)
    }

    /**
     * Takes the record: its error, times and weather; then the location hears a weather delta.
     */
    fun setRecord(value: WeatherRecord?) {
        record = value
        if (value != null) {
            if (value.error != null) error = value.error
            val downloaded = value.downloadTimeMillis
            if (!Clock.isMissing(downloaded)) updatedAtMs = downloaded
        }
        readRecord(value)
        onChange.dispatch(LibEvent(LibEvent.CHANGE))
        location.onWeatherChange(requestId)
        scheduleUpdate()
    }

    /**
     * Takes a record read from [json] (the record json the cache keeps), e.g. fixed weather.
     */
    fun readJson(json: JsonObject) {
        val r = LoadFromCacheTask.factory.createRecord(createRequest() ?: request)
        r.readJson(json)
        setRecord(r)
    }

    /**
     * On: loads when the record is missing or expired, then again each time it expires.
     */
    fun setAutoUpdate(value: Boolean) {
        if (isAutoUpdate == value) return
        isAutoUpdate = value
        scheduleUpdate()
    }

    /**
     * Auto updates wait this long past the record's expiry (0: none).
     */
    fun setDelay(ms: Long) {
        if (delayMs == ms) return
        delayMs = ms
        scheduleUpdate()
    }

    private fun scheduleUpdate() {
        updateTimer.stop()
        if (!isAutoUpdate || !isEnabled) return
        // After a failed load an expired record is not retried at once (no loop while offline).
        if (error != null && record?.isFresh != true) return
        val expires = record?.expireTimeMillis ?: 0L
        val wait = if (expires == 0L) 0L else (expires - Clock.now()).coerceAtLeast(0L)
        updateTimer.delay = wait + delayMs
        updateTimer.reset()
        updateTimer.start()
    }

    protected abstract fun readRecord(record: WeatherRecord?)

    /**
     * The record's provider (the source it came from), else the requested one.
     */
    fun getSource(): String? = record?.sourceName ?: record?.providerId ?: requestedProviderId

    fun getProviderId(): String? = record?.providerId ?: requestedProviderId

    open fun dispose() {
        currentTask?.let {
            PlatformKt.getMainThreadController().run {
                it.onFinishSignal.remove(finishListener)
                if (it.isRunning) it.cancel()
            }
        }
        currentTask = null
        updateTimer.dispose()
        onChange.removeAll()
        onTaskLaunch.removeAll()
    }
}
