/*
 * Schedules and runs periodic background weather downloads for one location through WorkManager.
 * The companion object enqueues a unique periodic request whose input data carries the location
 * id, request id and client item. When the work runs, startWork waits for the host to load, then
 * onHostReady skips the download if a fresh weather record already exists. Otherwise startDownload
 * starts a WeatherTask, and its finish listener settles the completer. onStopped cancels the
 * running task through the shared job field.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import app.core.lib.model.weather.WeatherTask
import app.weather.WeatherManager
import app.weather.cache.WeatherRecord
import lib.android.util.PathUtils
import lib.android.system.settings.LocationSettingsNavigator
import rs.lib.mp.MpRunnable
import rs.lib.mp.getPlatformFactoryAlt
import rs.lib.mp.task.Task2
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import yo.host.Host
import yo.lib.mp.model.location.LocationIdUtils
import yo.lib.mp.model.location.LocationInfoCollection

class WeatherDownloadWorker(appContext: Context, private val params: WorkerParameters) :
        ListenableWorker(appContext, params) {
    companion object WorkScheduler{
        const val TAG = "weather_download"

        /**
         * The name combines both ids, so each location and request pair gets its own unique
         * periodic work and its own tag.
         */
        fun buildWorkName(resolvedId: String, requestId: String): String {
            return "weather_download:${resolvedId}/${requestId}"
        }

        /**
         * Both requires throw IllegalArgumentException before anything is enqueued: when the id is
         * empty once its prefix is stripped, or when it contains '#'.
         */
        fun enqueueDownload(resolvedId: String, requestId: String, clientItem: String) {
            require(!PathUtils.equal(LocationIdUtils.stripIdPrefix(resolvedId), "")) {
                "locationId is an empty string"
            }
            require(!resolvedId.contains("#"))
            val workManager = WorkManager.getInstance(Host.geti().context)
            val inputData = Data.Builder().putString("locationId", resolvedId).
            putString("requestId", requestId).
            putString("clientItem", clientItem).
            build()
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // The stored preference is in minutes; for example, 30 minutes gives 30 * 60 * 1000 =
            // 1,800,000 ms as the repeat interval.
            val minimalUpdateIntervalMs = Host.geti().widgetPreferences.getLong("job_controller_update_interval_minutes") * 60 * 1000;
            val name = buildWorkName(resolvedId, requestId)
            val workRequest = PeriodicWorkRequest.Builder(WeatherDownloadWorker::class.java, minimalUpdateIntervalMs, TimeUnit.MILLISECONDS)
                    .setInputData(inputData).addTag("weather_download").addTag(name)
                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                                    1000L,
                                    TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build()
            // With KEEP, work already scheduled under the same name stays as it is, and this
            // request is dropped, so calling this again does not reset the schedule.
            workManager.enqueueUniquePeriodicWork(name,
            ExistingPeriodicWorkPolicy.KEEP, workRequest)
        }
    }

    /**
     * Set inside startWork's future callback before the host load begins, so every later path can
     * complete the future through it.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>
    /**
     * Holds the running download task so that onStopped can cancel it; it stays null until
     * startDownload runs.
     */
    var job: Task2? = null

    override fun onStopped() {
        // The check and cancel are posted to the platform thread rather than done on the caller's
        // thread.
        getPlatformFactoryAlt().post {
            if (job != null) {
                val thread = job!!
                if(thread.isRunning) {
                    thread.cancel()
                }
                job = null
            }
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        // The future stays pending until a completer call is made; nothing is settled
        // synchronously here.
        return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<Result> ->
            this.completer = completer
            Host.geti().requestLoad(object : MpRunnable {
                override fun run() {
                    onHostReady()
                }
            })
        }
    }

    /**
     * Each path settles the completer once: cancelled when the location is unknown, success when a
     * fresh record exists, otherwise it is settled later by the download.
     */
    fun onHostReady() {
        val locationId = params.inputData.getString("locationId")!!
        val locationInfo = LocationInfoCollection.findInfo(locationId)
        if (locationInfo == null){
            completer.setCancelled()
            return
        }
        val requestId = params.inputData.getString("requestId")!!
        val clientItem = params.inputData.getString("clientItem")!!
        val model = Host.geti().model
        val locationManager = model.locationManager
        val request = locationManager.createWeatherRequest(locationId, requestId)!!
        if ("#home" == locationId && locationManager.isGeoLocationEnabled) {
            locationManager.findUpdatedWeather(true, requestId, object: WeatherRecord.Listener {
                override fun onReady(weatherRecord: WeatherRecord?) {
                    if (weatherRecord != null && weatherRecord.isFresh()) {
                        completer.set(Result.success())
                        return
                    }
                    startDownload(locationId, requestId, clientItem)
                }
            })
            return
        }

        // The false flag is passed on unchanged; when the cached record is fresh, the download is
        // skipped and the work counts as successful.
        val weatherRecord = WeatherManager.getInstance().getRecord(request, false)
        if (weatherRecord != null && weatherRecord.isFresh()) {
            completer.set(Result.success())
            return
        }
        startDownload(locationId, requestId, clientItem)
    }

    private fun startDownload(locationId: String, requestId: String, clientItem: String) {
        val model = Host.geti().model
        val locationManager = model.locationManager

        val request = locationManager.createWeatherRequest(locationId, requestId)!!
        // This check uses the request's provider before the provider is resolved, so a fresh
        // record can still end the work early.
        if(WeatherManager.hasFreshRecord(locationId, requestId, request.providerId)) {
             completer.set(Result.success())
            return
        }
        // The resolved provider can be null; in that case the cached record's provider is used
        // below to decide background permission.
        request.providerId = locationManager.resolveProviderId(locationId, requestId)
        // The "_w" suffix marks the client item of requests started by this worker.
        request.clientItem = clientItem + "_w"
        val weatherManager = WeatherManager.getInstance()
        val weatherRecord = weatherManager.getRecord(request, false)
        var providerId: String? = request.providerId
        if (providerId == null && weatherRecord != null) {
            providerId = weatherRecord.providerId
        }
        val preferences = Host.geti().widgetPreferences
        val isBackgroundAllowed = preferences.isBackgroundWeatherAllowed(providerId)
        // A delay is added only when background weather is allowed for the provider, the host
        // service is running and the app is not unrestricted.
        if (isBackgroundAllowed && Host.geti().isServiceRunning) {
            val notAllowed =
                !LocationSettingsNavigator.isUnrestricted(applicationContext)
            if (notAllowed) {
                request.delayMs = preferences.getLong("limit_background_weather_delay_ms")
            }
        }
        val task = WeatherTask(request)
        // Stored before start so that onStopped can cancel the task even while it is still
        // running.
        job = task
        task.name += ", from WeatherJobService"
        task.onFinishSignal.add(FinishListener(task, this))
        task.start()
    }

    private class FinishListener(private val task: WeatherTask, private val worker: WeatherDownloadWorker) : LibEventListener<LibEvent> {
        override  fun onEvent(e: LibEvent?) {
            // Removing itself first means the listener handles only one finish event; a cancelled
            // task leaves the completer unsettled here.
            task.onFinishSignal.remove(this)
            if (task.isCancelled) {
                return
            }
            worker.onDownloadFinished(task)
        }
    }



    /**
     * Completes the work with the outcome of the finished task:
     * cancelled, failed when the task has an error, otherwise successful.
     */
    private fun onDownloadFinished(job: Task2) {
        // The completer is settled on the UI thread; cancellation is checked before errors, so a
        // cancelled task with an error still reports cancelled.
        Host.geti().runOnUiThread {
            if (job.isCancelled) {
                completer.setCancelled()
                return@runOnUiThread
            }
            if (job.error != null) {
                completer.set(Result.failure())
                return@runOnUiThread
            }
            completer.set(Result.success())
        }
    }
}
