package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import app.db.DatabaseHolder
import app.weather.WeatherManager
import app.weather.WeatherRequest
import app.weather.cache.LoadFromCacheTask
import app.weather.cache.WeatherRecord
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task2
import rs.lib.mp.time.Clock
import yo.lib.mp.model.location.geo.GeoLocationInfo

/**
 * The user's locations: the selected location id ("#home" or a location id), the home (the
 * geo-location found by the device when geo-location is on, otherwise the fixed home id), the
 * recent location ids and the provider choice per location. Changes gather in a [LocationLoadOptions]
 * (switched: the selected id changed, home: the home location changed)
 * that [apply] dispatches on [onChange] as a DataEvent.
 *
 * The properties are kept as json (see [writeJson]) under the "location" entry of the database
 * json map; the location infos are kept in LocationInfoCollection.
 */
class LocationManager {
    @JvmField
    val onChange = EventFlow<LibEvent>()

    /**
     * Dispatched after the stored locations were loaded.
     */
    @JvmField
    val onLoaded = EventFlow<LibEvent>()

    @JvmField
    val properties = this

    val geoLocationInfo = GeoLocationInfo()

    fun getGeoInfo(): GeoLocationInfo = geoLocationInfo

    val geoCache = GeoLocationCache(this)

    /**
     * Location found from the device's ip address, used while there is no geo-location yet.
     */
    var ipLocationInfo: IpLocationInfo? = null
        set(value) {
            if (field === value) return
            field = value
            requestDelta().home = true
        }

    val locationSelector = LocationSelector()

    /**
     * Relays the start of every weather task this manager's locations launch.
     */
    @JvmField
    val weatherLoader = WeatherLoadWatch()

    /**
     * Distance in meters within which a transient location takes the weather of a nearby one
     * (remote config "transient_weather_radius_meters").
     */
    var transientWeatherRadius: Long = 0

    /**
     * The device location monitor, set by the host.
     */
    var monitor: LocationMonitor? = null

    /**
     * The running or last ip location download.
     */
    var ipLocationTask: LocationInfoDownloadTask? = null
        private set

    private var selectedIdValue: String = HOME
    private var fixedHomeIdValue: String? = null
    private var geoLocationEnabledValue = true
    private val recentIds = ArrayList<String>()

    @JvmField
    var isLocationsEmpty = false

    var isLoaded = false
        private set

    private var delta: LocationLoadOptions? = null

    fun requestDelta(): LocationLoadOptions {
        return delta ?: LocationLoadOptions().also { delta = it }
    }

    /**
     * Dispatches the pending changes, if any, as a DataEvent carrying the LocationLoadOptions, and
     * saves them once the stored locations were loaded (the screens that return to the main screen
     * make it [reload] them).
     */
    fun apply() {
        val d = delta ?: return
        delta = null
        onChange.dispatch(DataEvent(LibEvent.CHANGE, d))
        if (isLoaded) save()
    }

    fun notifyChanged() {
        requestDelta().all = true
        apply()
    }

    // -- selection

    val selectedId: String
        get() = selectedIdValue

    val selectedLocationId: String
        get() = selectedIdValue

    /**
     * Selects "#home" or a location id; the id is normalized and put first in the recent ids.
     */
    fun selectLocation(id: String) {
        val normalized = LocationIdUtils.normalizeId(id)
        if (normalized != HOME) {
            addRecent(normalized)
        }
        if (selectedIdValue == normalized) return
        selectedIdValue = normalized
        requestDelta().switched = true
    }

    fun select(id: String) = selectLocation(id)

    /**
     * Selects [id]. Callers set [isHome] for "#home"; the back stack sets it for any location it
     * goes back to, so it never stands in for the id.
     */
    fun select(id: String, @Suppress("UNUSED_PARAMETER") isHome: Boolean) = selectLocation(id)

    fun selectLocation(id: String, isHome: Boolean) = select(id, isHome)

    fun selectLocationById(id: String) = selectLocation(id)

    /**
     * The newest recent location id, null when there is none.
     */
    fun findFirstId(): String? = recentIds.firstOrNull()

    /**
     * Dispatches the pending changes (see [apply]).
     */
    fun validate() = apply()

    fun commit() = apply()

    fun setSelectedId(id: String) = selectLocation(id)

    // -- home

    var fixedHomeId: String?
        get() = fixedHomeIdValue
        set(value) {
            val normalized = LocationIdUtils.normalizeNullableId(value)
            if (fixedHomeIdValue == normalized) return
            fixedHomeIdValue = normalized
            if (normalized != null) {
                addRecent(normalized)
            }
            requestDelta().home = true
        }

    fun hasFixedHome(): Boolean = fixedHomeIdValue != null

    var isGeoLocationEnabled: Boolean
        get() = geoLocationEnabledValue
        set(value) {
            if (geoLocationEnabledValue == value) return
            geoLocationEnabledValue = value
            monitor?.isWatching = value
            requestDelta().home = true
        }

    /**
     * The home location id: the geo-location's id when geo-location is on and known, else the fixed
     * home id, else the ip location's id; the built-in default ([DEFAULT_HOME_ID], Oxford, always
     * in the location infos) until the first location is known.
     */
    val homeId: String?
        get() {
            if (geoLocationEnabledValue) {
                val geoId = geoLocationInfo.locationId
                if (geoId != null) return LocationIdUtils.normalizeId(geoId)
            }
            val fixed = fixedHomeIdValue
            if (fixed != null) return fixed
            return ipLocationInfo?.locationId?.let { LocationIdUtils.normalizeId(it) } ?: DEFAULT_HOME_ID
        }

    val homeLocationId: String?
        get() = homeId

    /**
     * Takes a geo-location fix together with the location id the server found for it.
     */
    fun setGeoLocation(latitude: Double, longitude: Double, locationId: String?) {
        val info = geoLocationInfo
        val oldId = info.locationId
        info.setCoordinates(latitude, longitude)
        info.setLocationId(LocationIdUtils.normalizeNullableId(locationId))
        info.dispatchChanges()
        if (oldId != info.locationId) {
            locationId?.let { addRecent(LocationIdUtils.normalizeId(it)) }
            requestDelta().home = true
        }
    }

    /**
     * Takes the location found first (geo-location or ip) as the fixed home when there is none.
     */
    fun setFirstLocation(info: LocationInfo?) {
        if (info != null && fixedHomeIdValue == null) {
            fixedHomeId = info.id
        }
        apply()
    }

    /**
     * Selects [id] in place of the selected id without adding it to the recent ids.
     */
    fun replaceSelectedId(id: String) {
        val normalized = LocationIdUtils.normalizeId(id)
        if (selectedIdValue == normalized) return
        selectedIdValue = normalized
        requestDelta().switched = true
        apply()
    }

    val isIpDetectionRunning: Boolean
        get() = ipLocationTask?.isRunning == true

    /**
     * Asks the server for the location of the device's ip address (a location_info request without
     * id and coordinates); the result becomes [ipLocationInfo].
     */
    fun startIpDetection(): LocationInfoDownloadTask {
        ipLocationTask?.let { if (it.isRunning) return it }
        val request = GeoLocation(Float.NaN, Float.NaN)
        request.label = "ip"
        val task = LocationInfoDownloadTask(request)
        task.onFinishSignal.add { _: LibEvent ->
            val info = task.locationInfo
            if (task.isSuccess && info != null) {
                ipLocationInfo = IpLocationInfo(info.id, Clock.now())
                apply()
            }
        }
        ipLocationTask = task
        task.start()
        return task
    }

    /**
     * The selected location follows the device: home is selected, geo-location is on and the
     * monitor has a fix.
     */
    fun isGeoLocation(): Boolean =
        selectedIdValue == HOME && geoLocationEnabledValue && monitor?.currentLocation != null

    /**
     * The monitor's last fix (see [isGeoLocation]).
     */
    fun getGeoLocation(): rs.lib.mp.geo.GeoLocation =
        rs.lib.mp.geo.GeoLocation(monitor?.currentLocation?.androidLocation)

    /**
     * The selected location's resolved id.
     */
    fun resolveId(): String? = resolvedSelectedId

    // -- ids

    /**
     * "#home" gives the home id (null while unknown); other ids are normalized ("123" -> "gn:123").
     */
    fun resolveId(id: String?): String? {
        if (id == null) return null
        if (id == HOME) return homeId
        return LocationIdUtils.normalizeId(id)
    }

    fun resolveLocationId(id: String?): String? = resolveId(id)

    fun getLocationIdFor(id: String?): String? = resolveId(id)

    /**
     * The id of the location info to show for [id] ("#home" resolved).
     */
    fun findInfoId(id: String?): String? = resolveId(id)

    /**
     * The id of the location whose forecast [id] shows: the city for a district, else the location.
     */
    fun findForecastInfoId(id: String?): String? {
        val rid = resolveId(id) ?: return null
        return LocationInfoCollection.findInfo(rid)?.getCityOrThis()?.id ?: rid
    }

    val currentId: String
        get() = selectedIdValue

    val currentLocationId: String
        get() = selectedIdValue

    /**
     * The id of the weather station chosen for the location, null when none.
     */
    fun getStationFor(id: String?): String? {
        val rid = resolveId(id) ?: return null
        return LocationInfoCollection.findInfo(rid)?.stationInfo?.getId()
    }

    val resolvedSelectedId: String?
        get() = resolveId(selectedIdValue)

    /** The info of the selected location (which must be resolved and loaded). */
    val current: LocationInfo
        get() = LocationInfoCollection.requireInfo(checkNotNull(resolvedSelectedId))

    fun isHome(id: String?): Boolean {
        if (id == null) return false
        if (id == HOME) return true
        return LocationIdUtils.normalizeId(id) == homeId
    }

    fun isCurrentLocation(id: String?): Boolean = isHome(id) && geoLocationEnabledValue

    fun isSelected(id: String?): Boolean = id != null && resolveId(id) == resolvedSelectedId

    /**
     * Recent location ids, newest first.
     */
    val ids: List<String>
        get() = recentIds

    fun addRecent(id: String) {
        val normalized = LocationIdUtils.normalizeId(id)
        if (normalized == HOME) return
        recentIds.remove(normalized)
        recentIds.add(0, normalized)
        while (recentIds.size > MAX_RECENT) {
            recentIds.removeAt(recentIds.size - 1)
        }
    }

    fun removeRecent(id: String) {
        if (recentIds.remove(LocationIdUtils.normalizeId(id))) {
            requestDelta().all = true
        }
    }

    // -- providers

    /**
     * The provider chosen for the location ("#home" is resolved), else the global one, else null.
     */
    fun getProviderId(locationId: String?, requestId: String): String? {
        val id = resolveId(locationId)
        return getProviderId(if (id != null) LocationInfoCollection.findInfo(id) else null, requestId)
    }

    /**
     * The provider [info] chose (a location of another thread passes its own copy), else the
     * global one, else null.
     */
    fun getProviderId(info: LocationInfo?, requestId: String): String? {
        if (info != null && requestId != "nowcasting") {
            val providerId = info.getProviderId(requestId)
            if (providerId != null) return providerId
        }
        return WeatherManager.getProviderId(requestId)
    }

    /**
     * The provider the location gets when it has no choice of its own: the global choice, else the
     * default one.
     */
    fun getDefaultProviderId(@Suppress("UNUSED_PARAMETER") locationId: String?, requestId: String): String {
        return WeatherManager.getProviderId(requestId) ?: WeatherManager.getDefaultProviderId(requestId)
    }

    fun resolveProviderId(locationId: String?, requestId: String): String {
        return getProviderId(locationId, requestId) ?: WeatherManager.getDefaultProviderId(requestId)
    }

    fun resolveProviderId(info: LocationInfo?, requestId: String): String {
        return getProviderId(info, requestId) ?: WeatherManager.getDefaultProviderId(requestId)
    }

    /**
     * Makes sure the location's info is known before its [requestId] weather loads: a missing
     * info is downloaded; home before any fix starts the ip detection. The running task, or null
     * when nothing is needed.
     */
    fun prepareLocation(id: String?, @Suppress("UNUSED_PARAMETER") requestId: String?): Task2? {
        val resolved = resolveId(id) ?: return if (id == HOME) startIpDetection() else null
        if (LocationInfoCollection.findInfo(resolved) != null) return null
        val task = LocationInfoDownloadTask(GeoLocation(resolved))
        task.start()
        return task
    }

    /**
     * A weather request for the location's resolved id and its provider; null while the id is
     * unknown (e.g. home before any fix).
     */
    fun createWeatherRequest(locationId: String?, requestId: String): WeatherRequest? {
        val id = resolveId(locationId) ?: return null
        val request = WeatherRequest(id, requestId, resolveProviderId(locationId, requestId))
        if (requestId == WeatherRequest.CURRENT) request.stationId = getStationFor(id)
        return request
    }

    /**
     * Hands the home location's kept [requestId] record (memory, else its cache file) to
     * [listener], null when there is none; [copy] asks for a copy of a record kept in memory.
     */
    fun findUpdatedWeather(copy: Boolean, requestId: String, listener: WeatherRecord.Listener) {
        val request = createWeatherRequest(HOME, requestId)
        if (request == null) {
            listener.onReady(null)
            return
        }
        val record = WeatherManager.getCache().find(request, copy)
        if (record != null) {
            listener.onReady(record)
            return
        }
        val task = LoadFromCacheTask(request)
        task.onFinishSignal.add { _: LibEvent -> listener.onReady(task.record) }
        task.start()
    }

    fun setProviderId(locationId: String, requestId: String, providerId: String?) {
        val id = resolveId(locationId) ?: return
        val info = LocationInfoCollection.findInfo(id) ?: return
        info.setProviderId(requestId, providerId)
        info.apply()
        requestDelta().all = true
    }

    // -- json

    fun readJson(json: JsonObject?) {
        if (json == null) return
        selectedIdValue = JsonUtils.getString(json, "selectedId")?.let { LocationIdUtils.normalizeId(it) } ?: HOME
        fixedHomeIdValue = LocationIdUtils.normalizeNullableId(JsonUtils.getString(json, "fixedHomeId"))
        geoLocationEnabledValue = JsonUtils.getBoolean(json, "geoLocationEnabled", true)
        val geoJson = JsonUtils.getJsonObject(json, "geoLocation")
        if (geoJson != null) {
            geoLocationInfo.readJson(geoJson, null)
            geoLocationInfo.dispatchChanges()
        }
        recentIds.clear()
        val recent = JsonUtils.getArray(json, "recentLocations")
        if (recent != null) {
            for (item in recent) {
                recentIds.add(LocationIdUtils.normalizeId(item.jsonPrimitive.content))
            }
        }
        requestDelta().all = true
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.setString(map, "selectedId", selectedIdValue)
        JsonUtils.setString(map, "fixedHomeId", fixedHomeIdValue)
        JsonUtils.setBoolean(map, "geoLocationEnabled", geoLocationEnabledValue, true)
        val geoMap = LinkedHashMap<String, JsonElement>()
        geoLocationInfo.writeJson(geoMap)
        map["geoLocation"] = JsonObject(geoMap)
        map["recentLocations"] = JsonArray(recentIds.map { JsonPrimitive(it) })
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonObject(map)
    }

    /**
     * Writes the properties (json map entry "location") and every location info (location table)
     * to the database, in one transaction on the calling thread.
     */
    fun save() {
        val database = DatabaseHolder.INSTANCE.getDatabase()
        val propertiesText = JsonUtils.stringify(toJson())
        val infos = LocationInfoCollection.getInfos().values.map { it.id to it.toJsonString() }
        database.transaction(false) {
            database.jsonMapQueries.put("location", propertiesText)
            for ((id, text) in infos) {
                database.locationQueries.put(id, text)
            }
        }
    }

    fun flush() = save()

    /**
     * Loads the stored properties and locations; [onLoaded] is dispatched when done.
     */
    fun load(): LocationMapLoadTask {
        val task = createLoadTask()
        task.start()
        return task
    }

    /**
     * The load task, not started.
     */
    fun createLoadTask(): LocationMapLoadTask = LocationMapLoadTask(this)

    /**
     * From now on the location infos may be used on this thread only.
     */
    fun start() {
        LocationInfoCollection.setEnabled(true)
    }

    fun reload(): LocationMapLoadTask = load()

    fun setLocationsEmpty(value: Boolean) {
        isLocationsEmpty = value
    }

    /**
     * Called by LocationMapLoadTask when the stored locations are in LocationInfoCollection.
     */
    fun onLoadFinish() {
        isLoaded = true
        WeatherManager.homeId = homeId ?: HOME
        requestDelta().all = true
        apply()
        onLoaded.dispatch(LibEvent(LibEvent.CHANGE))
    }

    fun getDebugInfo(): String = toString()

    override fun toString(): String {
        return "selectedId=$selectedIdValue, homeId=$homeId, fixedHomeId=$fixedHomeIdValue, geoLocationEnabled=$geoLocationEnabledValue, recent=$recentIds"
    }

    /**
     * [currentTask] is the watch itself: its [onStartSignal] carries a TaskEvent (START, target the
     * task) for each weather task launched for a location of this manager.
     */
    class WeatherLoadWatch {
        @JvmField
        val onStartSignal = EventFlow<LibEvent>()

        val currentTask: WeatherLoadWatch
            get() = this
    }

    companion object {
        const val HOME = "#home"

        /** The location LocationMapLoadTask always registers (Oxford): home on a fresh install. */
        const val DEFAULT_HOME_ID = "gn:2640729"
        const val MAX_RECENT = 20

        @JvmField
        var debug = false
    }
}
