/*
 * Loads a location's details from the server as a parent task and stores them in
 * LocationInfoCollection. doInit adds a primary JSON download, and finishCallback passes a
 * successful result to onPrimaryTaskSuccess, which keeps the "l" node in primaryNode. If that node
 * names a city that has no stored info, or whose digest differs, a second city download is added,
 * and its listener finishes through processLocationNode; otherwise finishing happens at once.
 * doFinish parses primaryNode into a new or existing LocationInfo, may hand its landscape id to
 * the city, marks changed landscapes, applies the info and dispatches a change, so primaryNode
 * must be set before either finish path runs.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.CrashReporter
import rs.lib.mp.PlatformKt
import rs.lib.mp.RsError
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import app.host.server.api.client.ClientIdProvider
import app.landscape.region.LandscapeUrls
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import java.util.Arrays

class LocationInfoDownloadTask(val request: GeoLocation) : ParentTask() {
    /**
     * Set by doInit; only its success flag is read, to build the diagnostic message in doFinish.
     */
    private var primaryTask: JsonDownloadTask? = null
    /**
     * Set only when a city download is added; read only for the error message in
     * processLocationNode.
     */
    private var cityTask: JsonDownloadTask? = null
    /**
     * Copied to the reload flag of both the primary and the city download.
     */
    @JvmField
    var background = false
    /**
     * Set by doFinish to the primary location's info; stays null if finishing stops early or
     * throws.
     */
    var locationInfo: LocationInfo? = null
        private set
    private var primaryNode: JsonObject? = null
    /**
     * Set as soon as the primary callback runs, whether or not it succeeded, and reported if
     * doFinish finds primaryNode missing.
     */
    private var primaryTaskFinishCalled = false
    @JvmField
    var latitude: Double = Double.NaN
    @JvmField
    var longitude: Float = Float.NaN
    /**
     * Runs when the primary download finishes and does nothing unless it succeeded. A null json is
     * first reported with the cancel flag and URL, and then, since null is not a JsonObject, also
     * ends this task with an error.
     */
    private val finishCallback: Task2.OnFinishCallback = object : Task2.OnFinishCallback {
        override fun onFinish(ev: TaskEvent) {
            val task: JsonDownloadTask = ev.task as JsonDownloadTask
            primaryTaskFinishCalled = true
            if (task.isSuccess()) {
                if (task.json == null) {
                    CrashReporter.setBoolKey("task.isCancelled()", task.isCancelled())
                    CrashReporter.setStringKey("task.getUri()", task.url)
                    CrashReporter.logException(IllegalStateException("task.getJson() is null, though task is success"))
                }
                val json = task.json
                if (json !is JsonObject) {
                    CrashReporter.setStringKey("text", task.lastDownloadedText)
                    CrashReporter.setStringKey("url", task.url)
                    CrashReporter.logException(IllegalStateException("Not a json object"))
                    this@LocationInfoDownloadTask.errorFinish(RsError("error", ErrorStrings.get("Error"), "Not a json object"))
                } else {
                    onPrimaryTaskSuccess(json.jsonObject)
                }
            }
        }
    }
    /**
     * Listens to the city download. If the city download is cancelled, this parent is cancelled as
     * well, unless it already is; on success its JSON goes to processLocationNode, and any other
     * outcome is ignored here.
     */
    private val finishListener: LibEventListener<LibEvent> = object : LibEventListener<LibEvent> {
        override fun onEvent(e: LibEvent?) {
            val task: JsonDownloadTask = (e as TaskEvent).task as JsonDownloadTask
            if (task.isCancelled()) {
                if (!this@LocationInfoDownloadTask.isCancelled()) {
                    cancel()
                }
            } else if (task.isSuccess()) {
                val json = task.json?.jsonObject
                processLocationNode(json)
            }
        }
    }

    /**
     * All items marked as loaded are actually changed, some items may be new, marked as active
     * fill myDelta.LandscapeItems from old list, by default all items new
     *
     * @param info LocationInfo that will contain new upcoming serverInfo
     */
    private fun markChangedItems(info: LocationInfo, oldLandscapes: Array<LocationInfo3.Landscape2>?) {
        // Returns without marking anything when either list is null, as when the location was not
        // stored before and doFinish passed no old landscapes.
        val js: LocationInfo3 = info.serverInfo
        val newLandscapes = js.getLandscapes()
        if (newLandscapes == null || oldLandscapes == null) return
        val croupier = info.getDelta()
        // Copied into a list so indexOf can find a new item's position in the old array.
        val oldList = Arrays.copyOf(oldLandscapes, oldLandscapes.size).toList()
        for (newItem in newLandscapes) {
            // Matching relies on Landscape2 equality. When a new landscape has no match, it is
            // marked active and added to the delta, and one the app has no info for yet gets an
            // info that is new and not notified, for the new-landscapes notification.
            val indexOld = oldList.indexOf(newItem)
            if (indexOld == -1) {
                newItem.setActive(true)
                croupier.getLandscapeItems().add(newItem)
                val landscapeId = LandscapeUrls.getLandscapeWebUrl(newItem.shortId)
                if (LandscapeInfoCollection[landscapeId] == null) {
                    LandscapeInfoCollection.put(LandscapeInfo(landscapeId).also { it.isNew = true; it.isNotified = false })
                }
                continue
            }
            // find the old item to change myIsLoaded
            val oldItem = oldLandscapes[indexOld]
            // Example: old priority 2 and new priority 3 make the item loaded and add it to the
            // delta; equal priorities leave it not loaded and out of the delta.
            newItem.setLoaded(false)
            // the old item's priority must be lower than the new one's to switch myIsLoaded from false to true
            if (oldItem.priority < newItem.priority) {
                newItem.setLoaded(true)
                croupier.getLandscapeItems().add(newItem)
            }
        }
    }

    /**
     * Builds a request for the city id that carries over selected, isUsed and label from the
     * primary request. A missing label is only reported and the download still starts.
     */
    private fun loadCityInfo(cityId: String?) {
        val r: GeoLocation = GeoLocation(cityId)
        r.selected = request.selected
        r.isUsed = request.isUsed
        if (request.label == null) {
            CrashReporter.logException(IllegalStateException("myRequest.clientItem missing"))
        }
        r.label = request.label
        r.selected = request.selected
        val url = createUrl(r)
        val task = JsonDownloadTask(url)
        task.reload = background
        task.userCanRetryAfterError = this.userCanRetryAfterError
        // Uses the signal listener, not the finish callback, so city results take the
        // processLocationNode path.
        task.onFinishSignal.add(finishListener)
        add(task)
        cityTask = task
    }

    /**
     * Throws when the city JSON has no "l" node. Otherwise the city is re-parsed into its stored
     * info, with the whole delta flagged, or added as a new info, and then passed to doFinish.
     */
    private fun processLocationNode(json: JsonObject?) {
        val locationNode = JsonUtils.getJsonObject(json, "l")
        if (locationNode == null) {
            throw IllegalStateException(
                """
     locationNode is null, myCityTask.url=${cityTask?.url}, json...
     $json
     """.trimIndent()
            )
        }
        val id = LocationIdUtils.normalizeNullableId(JsonUtils.getString(locationNode, "id"))
        var info = LocationInfoCollection.findInfo(id)
        if (info != null) {
            info.serverInfo.parseJson(locationNode)
            info.getDelta().all = true
        } else {
            info = LocationInfo(LocationInfo3(locationNode))
            LocationInfoCollection.add2(info)
        }
        doFinish(info)
    }

    private fun doFinish(cityInfo: LocationInfo?) {
        // Guards the precondition that onPrimaryTaskSuccess stored the primary node; the message
        // records whether the primary callback ran and succeeded.
        if (primaryNode == null) {
            val primaryTaskReport = if (primaryTask != null) primaryTask?.isSuccess() else "null"
            throw IllegalStateException(
                ("myPrimaryLocationNode is null, request=" + request + ", myOnPrimaryTaskFinishCalled="
                    + primaryTaskFinishCalled) + ", myPrimaryTask.isSuccess()=" + primaryTaskReport
            )
        }
        val id = LocationIdUtils.normalizeNullableId(JsonUtils.getString(primaryNode, "id"))
        // With no id the problem is only reported: locationInfo stays null and no change is
        // dispatched.
        if (id == null) {
            CrashReporter.setStringKey("request", request.toString())
            CrashReporter.setStringKey("node", JsonUtils.toJsonString(primaryNode))
            CrashReporter.logException(IllegalStateException("LocationInfoDownloadTask.doFinish(), node.id is null"))
            return
        }
        // The old landscapes are read before parseJson replaces them, so markChangedItems compares
        // against the previous server list.
        var oldLandscapes: Array<LocationInfo3.Landscape2>? = null
        var info = LocationInfoCollection.findInfo(id)
        if (info != null) {
            val js: LocationInfo3 = info.serverInfo
            oldLandscapes = js.getLandscapes()
            js.parseJson(primaryNode!!)
            info.getDelta().all = true
        } else {
            info = LocationInfo(LocationInfo3(primaryNode))
            LocationInfoCollection.add2(info)
        }
        locationInfo = info
        if (cityInfo != null) {
            val landscapeId = info.landscapeId
            // The landscape id moves to the city only if the city has none, e.g. primary "x" and
            // city null end as city "x" and primary null.
            if (landscapeId != null && cityInfo.landscapeId == null) {
                cityInfo.landscapeId = landscapeId
                info.landscapeId = null
            }
        }
        // Items are marked before apply and dispatchChange, so the delta is complete when
        // listeners are notified.
        markChangedItems(info, oldLandscapes)
        info.apply()
        LocationInfoCollection.dispatchChange()
    }

    private fun onPrimaryTaskSuccess(json: JsonObject?) {
        if (json == null) {
            throw IllegalStateException("json is null")
        }
        val locationNode = JsonUtils.getJsonObject(json, "l")
        val id = LocationIdUtils.normalizeNullableId(JsonUtils.getString(locationNode, "id"))
        // checkNotNull throws IllegalStateException with the node and full JSON in its message
        // when the id is missing.
        checkNotNull(id) { ("\n    id is null\n    locationNode...\n    " + JsonUtils.toJsonString(locationNode) + ", json...\n    " + json + "\n    ").trimIndent() }

        primaryNode = locationNode
        val firstCityId = JsonUtils.getString(locationNode, "city")
        val digest = JsonUtils.getString(locationNode, "e_city_digest")
        // There are three outcomes: no city id finishes at once; a city with no stored info is
        // always downloaded; a stored city is downloaded again only when both digests exist and
        // differ, and a missing digest is reported and then treated as current.
        if (firstCityId != null) {
            val cityInfo = LocationInfoCollection.findInfo(firstCityId)
            if (cityInfo == null) {
                loadCityInfo(firstCityId)
                return
            }
            if (digest != null) {
                if (cityInfo.serverInfo.getDigest() != digest) {
                    // Finishing waits for the city download; its listener calls doFinish.
                    loadCityInfo(firstCityId)
                    return
                }
            } else {
                CrashReporter.setStringKey("request", request.toString())
                CrashReporter.logException(IllegalStateException("LocationInfoDownloadTask.onPrimaryTaskSuccess(), city digest missing"))
            }
        }
        // Finishes without city info; the cast makes the null argument's type explicit.
        doFinish(null as LocationInfo?)
    }

    /**
     * Starts the primary download, whose finish callback drives the rest of the task.
     */
    override fun doInit() {
        val url = createUrl(request)
        val task = JsonDownloadTask(url)
        task.reload = background
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishCallback = finishCallback
        add(task)
        primaryTask = task
    }

    companion object {
        /**
         * Builds the query from the client URL builder. An id takes precedence over coordinates;
         * for example, id "abc" with selected true gives "&id=abc&background", followed by the
         * output format and the client suffix.
         */
        private fun createUrl(r: GeoLocation): String {
            val sb = ClientIdProvider.createUrlBuilder()
            // Clients below version 2 also request full detail.
            if (ClientIdProvider.version < 2) {
                sb.append("&detail=full")
            }
            val id = r.getId()
            if (id != null) {
                val encoded = rs.lib.mp.url.UrlEncoder.encode(id)
                sb.append("&id=")
                sb.append(encoded)
            } else {
                if (r.hasCoordinates()) {
                    sb.append("&lat=")
                    sb.append(CoordinateFormat.formatLatitude(r.getLatitude().toDouble()))
                    sb.append("&lon=")
                    val value = CoordinateFormat.formatLongitude(r.getLongitude().toDouble())
                    sb.append(value)
                } else {
                    // With neither id nor coordinates the issue is only logged, and the URL
                    // carries no location parameter.
                    rs.lib.mp.Logger.logSevere("poor ServerLocationInfoRequest")
                }
            }
            if (r.selected) {
                sb.append("&background")
            }
            if (r.isUsed) {
                // A hex timestamp makes each used request's URL different.
                val noCache = rs.lib.mp.strings.HexUrlUtils.timestampHex()
                sb.append("&no_cache=")
                sb.append(noCache)
            }
            val label = r.label
            if (label != null) {
                sb.append("&citem=" + label)
            }
            sb.append("&output=json&format=2")
            sb.append(ClientIdProvider.clientSuffix())
            return sb.toString()
        }
    }

    init {
        // Construction must happen on the thread that the platform factory's assertThread expects.
        PlatformKt.getPlatformFactoryAlt().assertThread()
        name = "LocationInfoDownloadTask"
        label = "Loading location details..."
    }
}
