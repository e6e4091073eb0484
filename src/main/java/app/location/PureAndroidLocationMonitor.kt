/*
 * Tracks device location through Android's LocationManager and feeds fixes to the LocationMonitor
 * base class. The base class hooks doStartUpdates, doStopUpdates and doRestart drive a private
 * start and stop pair, which is guarded by the updatesRunning flag. One shared LocationListener
 * receives fixes from every registered provider. Each incoming fix is compared with the base
 * class's currentLocation by isBetterLocation and is reported only when it wins. A separate
 * one-shot task reads each provider's last known fix without registering for updates.
 */
package app.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import java.util.ArrayList
import rs.lib.mp.CrashReporter
import rs.lib.mp.Logger
import rs.lib.mp.RsError
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.location.LocationInfo
import yo.lib.mp.model.location.LocationMonitor
import rs.lib.mp.location.LocationTask
import rs.lib.mp.time.Clock

class PureAndroidLocationMonitor(myContext: Context) : LocationMonitor() {

    val context: Context = myContext
    private val locationManager: LocationManager
    /**
     * One listener object is registered with every provider, so a single removeUpdates call on it
     * in stopLocationUpdates cancels all providers at once.
     */
    private val locationListener: LocationListener
    /**
     * True between a successful start and the next stop; the private start and stop methods throw
     * when the flag is already in the requested state.
     */
    private var updatesRunning = false


    init {
        this.locationManager = myContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        this.locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                Logger.logInfo("onLocationChanged() (${location.latitude}, ${location.longitude}, acc=${location.accuracy}, provider=${location.provider}, time=${Clock.formatTime(location.time)})")
                val info = LocationInfo(location)
                // currentLocation comes from the base class; a fix that loses the comparison is
                // dropped without reporting, so the monitor keeps the older fix.
                if (!isBetterLocation(info, this@PureAndroidLocationMonitor.currentLocation)) {
                    Logger.logInfo("NOT better location")
                    return
                }
                this@PureAndroidLocationMonitor.reportLocation(info)

            }

            // Provider enable and disable events are ignored, so a provider that was disabled at
            // start time is not registered until the next start or restart.
            override fun onProviderDisabled(provider: String) {
            }

            override fun onProviderEnabled(provider: String) {
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                Logger.logInfo("PureAndroidLocationMonitor.onStatusChanged(), provider=$provider, status=$status")
            }
        }
    }


    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Below API 23 permissions are granted at install, so the runtime check only runs on 23
        // and above. A missing permission is reported through errorFinish and leaves
        // updatesRunning false.
        if (Build.VERSION.SDK_INT >= 23
                && this.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            val e = RsError("error", ErrorStrings.localize("Permission required"))
            Logger.logInfo("startLocationUpdates(), error=$e")
            errorFinish(e)
            return
        }
        // doStartUpdates passes straight through to here, so callers must stop before starting
        // again or this throws.
        if (this.updatesRunning) throw IllegalStateException("location updates already running")
        this.updatesRunning = true

        // By default updates are throttled to at most one every 300000 ms (five minutes) and only
        // after a move of 500 m. High accuracy shortens the interval to 5000 ms but keeps the
        // distance.
        var minTimeMsec: Long = 300000
        var minDistanceMeters = 500f

        val criteria = Criteria()

        if (isHighAccuracy) {
            criteria.accuracy = Criteria.ACCURACY_FINE
            minTimeMsec = 5000
        } else {
            criteria.accuracy = Criteria.ACCURACY_COARSE
        }


        // Test mode overrides both limits with zero, so every fix a provider produces is
        // delivered.
        if (testMode) {
            minTimeMsec = 0
            minDistanceMeters = 0f
        }

        Logger.logInfo("startLocationUpdates(), minTimeSec=" + minTimeMsec / 1000 + ", minDistanceMeters=" + minDistanceMeters + ", criteria.accuracy=" + criteria.accuracy)
        // The flag was already set above, so if a request throws IllegalStateException the monitor
        // still counts as running and a later stop still calls removeUpdates.
        try {
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER,
                        minTimeMsec.toLong(),
                        minDistanceMeters,
                        this.locationListener)
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        minTimeMsec.toLong(),
                        minDistanceMeters,
                        this.locationListener)
            }
            // GPS is requested only in high-accuracy mode. Passive and network are requested
            // whenever they are enabled, so a coarse monitor never registers GPS itself.
            if (isHighAccuracy && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        minTimeMsec.toLong(),
                        minDistanceMeters,
                        this.locationListener)
            }
        } catch (e: java.lang.IllegalStateException) {
            // The accuracy setting is attached to the crash report as context for the logged
            // exception, which is swallowed rather than rethrown.
            CrashReporter.setIntKey("criteria.accuracy", criteria.accuracy)
            CrashReporter.logException(e)
        }

    }

    @SuppressLint("MissingPermission")
    private fun stopLocationUpdates() {
        Logger.logInfo("stopLocationUpdates()")
        // This throws when nothing is running, so the base class hooks reach it only through the
        // guarded paths in restartUpdates and doStopUpdates.
        if (!this.updatesRunning) {
            throw IllegalStateException("location updates are not running")
        }
        this.updatesRunning = false
        this.locationManager.removeUpdates(this.locationListener)
    }

    /**
     * Restart applies only while running; when stopped it does nothing and cannot be used to begin
     * updates. The fresh start re-reads isHighAccuracy and testMode.
     */
    private fun restartUpdates() {
        if (!this.updatesRunning) return
        stopLocationUpdates()
        startLocationUpdates()
    }

    override fun doDispose() {

    }

    override fun doStartUpdates() {
        startLocationUpdates()
    }

    override fun doRestart() {
        this.restartUpdates()
    }

    override fun doStopUpdates() {
        // The guard makes stopping idempotent, so it avoids the exception stopLocationUpdates
        // throws when already stopped.
        if (this.updatesRunning) stopLocationUpdates()
    }

    fun isBetterLocation(location: LocationInfo, currentBestLocation: LocationInfo?): Boolean {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            Logger.logInfo("currentBestLocation is null")
            return true
        }

        // Check whether the new location fix is newer or older
        val timeDelta = location.time - currentBestLocation.time
        // Times are in milliseconds. A fix 700000 ms newer exceeds TEN_MINUTES (600000) and wins
        // at once, while one 700000 ms older loses at once regardless of accuracy.
        val significantlyNewer = timeDelta > TEN_MINUTES
        val significantlyOlder = timeDelta < -TEN_MINUTES
        val newer = timeDelta > 0

        if (significantlyNewer) {
            Logger.logInfo("significantlyNewer")
            return true
        } else if (significantlyOlder) {
            Logger.logInfo("significantlyOlder")
            return false
        }

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = location.accuracy - currentBestLocation.accuracy
        // All three accuracy flags are false whenever the new fix's accuracy is under 500, so such
        // a fix wins only if it is newer. For example, new 800 against old 300 gives a delta of
        // 500, which sets lessAccurate and significantlyLessAccurate, so the fix loses even if
        // newer. New 600 against old 700 gives -100, and moreAccurate wins.
        val accurateLocation = location.accuracy < 500
        val moreAccurate = !accurateLocation && accuracyDelta < 0
        val lessAccurate = !accurateLocation && accuracyDelta > 0
        val significantlyLessAccurate = !accurateLocation && accuracyDelta > 200

        // Check if the old and new location are from the same provider
        val isFromSameProvider = location.androidLocation.provider == currentBestLocation.androidLocation.provider

        // Determine location quality using a combination of timeliness and accuracy
        if (moreAccurate) {
            Logger.logInfo("moreAccurate")
            return true
        } else if (newer && !lessAccurate) {
            Logger.logInfo("newer and NOT lessAccurate")
            return true
        } else if (newer && !significantlyLessAccurate && isFromSameProvider) {
            Logger.logInfo("newer and NOT significantlyLessAccurate and sameProvider")
            return true
        }

        // Also reached for a fix with the same timestamp that is not more accurate, since newer
        // requires a strictly positive delta.
        Logger.logInfo("else")
        return false
    }

    /**
     * Builds a one-shot task that reads cached fixes from the providers without registering the
     * listener.
     */
    override fun createLastKnownLocationTask(): LocationTask {
        return object: LocationTask() {
            @SuppressLint("MissingPermission")
            override fun doStart() {
                // This repeats the permission check from startLocationUpdates, because this task
                // can run without updates ever having been started.
                if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    errorFinish(RsError("error", ErrorStrings.localize("Permission required")))
                    return
                }
                // The provider list mirrors startLocationUpdates, with GPS only in high-accuracy
                // mode, but no isProviderEnabled check is made here.
                val providers = ArrayList<String>()
                providers.clear()
                providers.add(LocationManager.PASSIVE_PROVIDER)
                providers.add(LocationManager.NETWORK_PROVIDER)
                if (isHighAccuracy) providers.add(LocationManager.GPS_PROVIDER)

                for (provider in providers) {
                    var selectedLocation: LocationInfo? = null
                    // Each provider's result is reported in list order against a null current fix,
                    // so isBetterLocation always accepts it. A provider with no cached fix reports
                    // null, and done follows the last report.
                    val l = locationManager.getLastKnownLocation(provider)
                    if (l != null) {
                        val loc = LocationInfo(l)
                        if (isBetterLocation(loc, null)) selectedLocation = loc
                    }
                    reportLocation(selectedLocation)
                }

                done()
            }
        }
    }

    companion object {
        /**
         * Milliseconds, matching the Location.time differences computed in isBetterLocation.
         */
        private const val TEN_MINUTES = 10 * 60 * 1000L
    }
}
