package rs.lib.mp.geo

import rs.lib.mp.RsError
import rs.lib.mp.location.LocationTask
import yo.lib.mp.model.location.LocationMonitor

/**
 * A [LocationMonitor] fed by a platform geo-location service: [onStart] starts its updates,
 * [onPause] stops them, [onResume] restarts running updates and [onStop] releases the monitor.
 * Fixes arrive through [onLocation], failures through [finishWithError].
 */
abstract class GeoLocationMonitor : LocationMonitor() {
    protected abstract fun onStart()

    protected abstract fun onStop()

    protected abstract fun onResume()

    protected abstract fun onPause()

    protected abstract fun createLastLocationTask(): GeoLocationTask

    fun isHighAccuracy(): Boolean = isHighAccuracy

    override fun doStartUpdates() = onStart()

    override fun doStopUpdates() = onPause()

    override fun doRestart() = onResume()

    override fun doDispose() = onStop()

    /**
     * The last fix, reported when the task succeeds with one.
     */
    override fun createLastKnownLocationTask(): LocationTask {
        val task = createLastLocationTask()
        task.onFinishSignal.add { _ ->
            if (task.isSuccess) onLocation(task.location)
        }
        return task
    }

    /**
     * A fix from the service; one without a platform location is dropped.
     */
    protected fun onLocation(location: GeoLocation?) {
        reportLocation(location?.toLocationInfo())
    }

    protected fun finishWithError(e: RsError) {
        errorFinish(e)
    }

    companion object {
        @JvmField
        var DEBUG = false

        /**
         * Every fix is asked for (no interval, no distance).
         */
        @JvmField
        var TEST_MODE = false
    }
}
