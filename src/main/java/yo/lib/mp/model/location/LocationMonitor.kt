package yo.lib.mp.model.location

import rs.lib.mp.Logger
import rs.lib.mp.RsError
import rs.lib.mp.event.EventFlow
import rs.lib.mp.location.LocationInfo
import rs.lib.mp.location.LocationTask

/**
 * Watches the device location. Subclasses start and stop the platform's updates and call
 * [reportLocation] with each better fix; [LocationRequestTask]s wait for the next fix. Updates run
 * while requests wait or [isWatching] is set, and not while paused.
 */
abstract class LocationMonitor {
    @JvmField
    val onLocationChange = EventFlow<LocationInfo?>()

    var currentLocation: LocationInfo? = null
        private set

    var error: RsError? = null
        private set

    @JvmField
    var isHighAccuracy = false

    @JvmField
    var testMode = false

    /**
     * Keeps updates running without a pending request.
     */
    var isWatching = false
        set(value) {
            if (field == value) return
            field = value
            updateRunning()
        }

    var isPaused = false
        private set

    private var isRunning = false
    private val requests = ArrayList<LocationRequestTask>()
    private var lastKnownTask: LocationTask? = null

    fun getCachedLocation(): LocationInfo? = currentLocation

    /**
     * Called by the request task; it is answered with the next fix or error. The last known
     * location is read first.
     */
    fun requestLocation(task: LocationRequestTask) {
        if (debug) Logger.logInfo("LocationMonitor.requestLocation()")
        requests.add(task)
        if (lastKnownTask == null) {
            val t = createLastKnownLocationTask()
            lastKnownTask = t
            t.start()
        }
        updateRunning()
    }

    fun cancelRequest(task: LocationRequestTask) {
        requests.remove(task)
        updateRunning()
    }

    /**
     * Takes a fix (null: the source has none). Waiting requests get the fix.
     */
    fun reportLocation(info: LocationInfo?) {
        if (info == null) return
        currentLocation = info
        error = null
        onLocationChange.dispatch(info)
        val waiting = ArrayList(requests)
        requests.clear()
        for (task in waiting) {
            task.onLocationReceived(info, null)
        }
        updateRunning()
    }

    /**
     * Updates failed, e.g. the permission is missing: they are stopped, so a later request or
     * resume starts them again, and waiting requests fail with the error.
     */
    fun errorFinish(e: RsError) {
        error = e
        if (isRunning) {
            isRunning = false
            doStopUpdates()
        }
        val waiting = ArrayList(requests)
        requests.clear()
        for (task in waiting) {
            task.onLocationReceived(null, e)
        }
    }

    fun pause() {
        if (isPaused) return
        isPaused = true
        updateRunning()
    }

    fun resume() {
        if (!isPaused) return
        isPaused = false
        updateRunning()
    }

    fun restart() {
        if (isRunning) doRestart()
    }

    fun dispose() {
        requests.clear()
        if (isRunning) {
            isRunning = false
            doStopUpdates()
        }
        onLocationChange.removeAll()
        doDispose()
    }

    private fun updateRunning() {
        val run = !isPaused && (isWatching || requests.isNotEmpty())
        if (run == isRunning) return
        isRunning = run
        if (run) doStartUpdates() else doStopUpdates()
    }

    protected abstract fun doStartUpdates()

    protected abstract fun doStopUpdates()

    protected abstract fun doRestart()

    protected abstract fun doDispose()

    abstract fun createLastKnownLocationTask(): LocationTask

    companion object {
        @JvmField
        var debug = false
    }
}
