package yo.lib.mp.model.location.weather

import app.core.lib.model.weather.WeatherTask
import app.weather.WeatherRequest
import app.weather.cache.WeatherRecord
import rs.lib.mp.RsError
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import yo.lib.mp.model.location.Location2

/**
 * Loads one kind of weather ([requestId]) for a location through a [WeatherTask] and keeps the
 * record it got. [onChange] is dispatched after each record change; [onTaskLaunch] when a task
 * starts.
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

    var isEnabled = true

    /**
     * Record changes are shown with a transition (off in tests).
     */
    var isAnimated = false

    private val finishListener = LibEventListener<LibEvent> { e -> onTaskFinish((e as TaskEvent).task as WeatherTask) }

    /**
     * The location's provider for this request, or null for the selected/default one.
     */
    val requestedProviderId: String?
        get() = location.locationManager.getProviderId(location.id, requestId)

    val isLoaded: Boolean
        get() = record?.hasWeather == true

    val isRunning: Boolean
        get() = currentTask != null

    fun createRequest(): WeatherRequest? {
        val id = location.resolvedId ?: return null
        return WeatherRequest(id, requestId, location.locationManager.resolveProviderId(location.id, requestId))
    }

    /**
     * Starts loading unless a task runs already (that task is returned then). Null when the
     * location is not resolved yet or loading is off.
     */
    @JvmOverloads
    fun load(manual: Boolean = false, force: Boolean = false, background: Boolean = false): WeatherTask? {
        currentTask?.let { return it }
        if (!isEnabled) return null
        val request = createRequest() ?: return null
        request.manual = manual
        request.forceUpdate = force
        request.background = background
        val task = WeatherTask(request)
        currentTask = task
        task.onFinishSignal.add(finishListener)
        val e = TaskEvent(TaskEvent.START)
        e.target = task
        onTaskLaunch.dispatch(e)
        location.locationManager.weatherLoader.onStartSignal.dispatch(e)
        task.start()
        return task
    }

    fun reload(manual: Boolean): WeatherTask? = load(manual, true, false)

    private fun onTaskFinish(task: WeatherTask) {
        task.onFinishSignal.remove(finishListener)
        if (currentTask === task) {
            currentTask = null
        }
        if (task.isCancelled) return
        // A record for another location (the location switched meanwhile) is dropped.
        if (task.request.locationId != location.resolvedId) return
        error = task.error
        val r = task.record ?: return
        setRecord(r)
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
    }

    protected abstract fun readRecord(record: WeatherRecord?)

    /**
     * The record's provider (the source it came from), else the requested one.
     */
    fun getSource(): String? = record?.sourceName ?: record?.providerId ?: requestedProviderId

    fun getProviderId(): String? = record?.providerId ?: requestedProviderId

    open fun dispose() {
        currentTask?.let {
            it.onFinishSignal.remove(finishListener)
            if (it.isRunning) it.cancel()
        }
        currentTask = null
        onChange.removeAll()
        onTaskLaunch.removeAll()
    }
}
