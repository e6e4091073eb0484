/*
 * Runs as a parent task with up to two children chosen in order: doInit takes a fresh in-memory
 * record directly, reads the cache file when memory holds nothing, or downloads when memory holds
 * a stale record. Each child's finish comes back through doChildFinish, which tells the cache step
 * from the download step by whether a download has started yet. readRecord turns the server's
 * answer into a record and saves it to the cache. A forced update skips any fresh record and asks
 * the download to reload.
 */
package app.core.lib.model.weather

import app.host.server.api.client.ClientIdProvider
import app.weather.WeatherManager
import app.weather.WeatherRequest
import app.weather.cache.LoadFromCacheTask
import app.weather.cache.WeatherRecord
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.task.ParentTask
import rs.lib.mp.time.Clock

/**
 * Loads the weather for [request]: the cached record (memory, then the cache file) when it is fresh,
 * otherwise a download from the app server, which is parsed into a record, put in the cache and
 * written to its cache file. [record] holds the result.
 *
 * The server answers with the record json as the cache keeps it (WeatherRecord.readJson):
 * {"locationId", "requestId", "expireAgeSec", "weather": <body>, "error": {..}, "stationId"}.
 */
class WeatherTask(val request: WeatherRequest) : ParentTask() {
    /**
     * Can first hold a stale record from the cache file; it is replaced only when a download
     * succeeds with a json object, so a failed download leaves that stale record here.
     */
    var record: WeatherRecord? = null
        private set

    private var cacheTask: LoadFromCacheTask? = null
    private var downloadTask: JsonDownloadTask? = null

    init {
        name = "WeatherTask, $request"
        label = "Updating weather"
    }

    override fun doInit() {
        // Resolved before any URL is built, so buildUrl can add the provider parameter.
        if (request.providerId == null) {
            request.providerId = WeatherManager.resolveProviderId(request.requestId)
        }
        WeatherManager.getInstance().launchTask(this)
        val cached = WeatherManager.getCache().find(request, false)
        if (cached != null && cached.isFresh && !request.forceUpdate) {
            record = cached
            return
        }
        // Only an empty memory cache leads to the cache file; a stale record already in memory
        // goes straight to the download.
        if (cached == null) {
            val task = LoadFromCacheTask(request)
            cacheTask = task
            add(task, true)
            return
        }
        startDownload()
    }

    override fun doChildFinish() {
        val cache = cacheTask
        // The cache child finishes before any download exists, so a null downloadTask marks that
        // first step.
        if (cache != null && downloadTask == null && cache.isFinished) {
            val cached = cache.record
            record = cached
            if (cached != null && cached.isFresh && !request.forceUpdate) {
                return
            }
            startDownload()
            return
        }
        val download = downloadTask ?: return
        // An unfinished or failed download changes nothing.
        if (!download.isFinished || !download.isSuccess) {
            return
        }
        val json = download.json as? JsonObject ?: return
        record = readRecord(json)
    }

    private fun startDownload() {
        val task = JsonDownloadTask(buildUrl(request))
        task.reload = request.forceUpdate
        task.userCanRetryAfterError = userCanRetryAfterError
        downloadTask = task
        add(task)
    }

    private fun readRecord(json: JsonObject): WeatherRecord {
        val record = LoadFromCacheTask.factory.createRecord(request)
        record.readJson(json)
        // The download times are the client's: when the answer arrived.
        val now = Clock.now()
        record.setDownloadTimeMillis(now)
        // A failed answer still updates the download time but not the successful-download time.
        if (record.error == null) {
            record.setSuccessfulDownloadTimeMillis(now)
        }
        WeatherManager.getCache().save(record)
        return record
    }

    companion object {
        /**
         * <server>/api/weather?v=<n>&location=<id>&request=<current|forecast|nowcasting>
         * &provider=<id>[&station=<id>][&citem=<item>]&output=json&format=2&cid=<id>
         */
        @JvmStatic
        fun buildUrl(request: WeatherRequest): String {
            // For location "abc", request "current" and no provider, station or item:
            // ...&location=abc&request=current&output=json&format=2, then the client suffix.
            val sb = ClientIdProvider.createUrlBuilder("weather")
            sb.append("&location=").append(ClientIdProvider.encode(request.locationId))
            sb.append("&request=").append(request.requestId)
            val providerId = request.providerId
            if (providerId != null) {
                sb.append("&provider=").append(ClientIdProvider.encode(providerId))
            }
            val stationId = request.stationId
            if (stationId != null) {
                sb.append("&station=").append(ClientIdProvider.encode(stationId))
            }
            val clientItem = request.clientItem
            if (clientItem != null) {
                sb.append("&citem=").append(ClientIdProvider.encode(clientItem))
            }
            sb.append("&output=json&format=2")
            sb.append(ClientIdProvider.clientSuffix())
            return sb.toString()
        }
    }
}
