/*
 * Loads the weather stations near a location, tracks which one the user has selected, and fetches
 * current weather for that station, publishing each result through LiveData. The location comes
 * from an argument bundle that onViewCreated stores; startStationsLoad downloads and parses the
 * station list, selectStation and the clear methods drive the panel callbacks, and refreshSelected
 * and loadWeather fill weatherData. Opening a station may first require a license: openStation
 * records the pending station, and checkLicenseChange later opens it if access became unlimited.
 * The view layer registers the callbacks, and onCleared drops them.
 */
package yo.host.ui.weather.map

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import platform.app.model.remote.server.YoServer
import app.weather.PrecipitationAmounts
import app.weather.Weather
import app.core.lib.model.weather.WeatherTask
import app.weather.WeatherRequest
import app.widget.icon.IconWidgetHelper

import rs.lib.mp.Logger

import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.geo.LatLng
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.solar.SolarCalculator
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import rs.lib.mp.event.CallbackAdapter
import rs.lib.mp.event.LibEvent

import yo.app.R
import yo.host.Host
import yo.host.ui.landscape.category2.Resource
import yo.host.ui.landscape.organizer.CommenterLiveData
import yo.host.ui.weather.settings.ItemLabel
import yo.host.ui.weather.settings.StationItem
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.mp.model.location.CoordinateFormat
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.Station

class StationsMapViewModel : ViewModel() {
    /**
     * Shared by every isNight call; setTime mutates it before sunPosition reads it, so the two
     * calls must stay paired.
     */
    private val timeZoneCalc = SolarCalculator()
    private var stationsTask: JsonDownloadTask? = null
    /**
     * Set by onViewCreated; reading the lat, lon or location id before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var args: Bundle
    private var onTaskFinished: ((LatLng) -> Unit)? = null
    private var onStationPanelChanged: ((StationItem, Boolean) -> Unit)? = null
    private var onPanelVisibilityChanged: ((Boolean) -> Unit)? = null
    /**
     * May name an id missing from the loaded list, in which case getSelectedStation returns null.
     */
    private var selectedStationId: String? = null
    private var onLicenseRequired: (() -> Unit)? = null
    private var onStationOpen: ((Bundle) -> Unit)? = null
    private var wasUnlimited = false
    /**
     * Station the user tried to open without a license; checkLicenseChange reads it and then
     * clears it.
     */
    private var pendingStationId: String? = null

    /**
     * Non-null only while a weather load runs; handleLoadTaskFinish and cancelLoad reset it, and
     * refreshSelected uses it to avoid a second load.
     */
    private var currentLoadTask: WeatherTask? = null

    private var weatherLiveData = CommenterLiveData<Resource<ItemLabel>>()

    /**
     * Keyed by station itemId.
     */
    private val weatherCache = HashMap<String, ItemLabel>()

    private val stationsLiveData = CommenterLiveData<Resource<List<StationItem>>>()

    /**
     * The cast assumes this listener is only ever added to WeatherTask finish signals.
     */
    private val loadListener = CallbackAdapter.create<LibEvent> { e ->
        val task = (e as TaskEvent).task as WeatherTask
        handleLoadTaskFinish(task)
    }

    /**
     * One parser reused by every parseWeather call; each updateFrom overwrites the previous state.
     */
    private val weatherParser = Weather()

    private val iconPicker = WeatherIconPicker()

    val weatherData: LiveData<Resource<ItemLabel>>
        get() = weatherLiveData

    val stationsData: LiveData<Resource<List<StationItem>>>
        get() = stationsLiveData

    /**
     * Does nothing when the selected id does not resolve to a loaded station, so the id is kept in
     * that case; otherwise the panel callbacks fire before the id is cleared.
     */
    private fun clearSelection() {
        val station = getSelectedStation()
        if (station != null) {
            getOnStationPanelChanged()?.invoke(station, false)
            getOnPanelVisibilityChanged()?.invoke(false)
            setSelectedStationId(null)
        }
    }


    /**
     * Icon ids are offsets from the default icon base: with no weather object the result has null
     * text and the UNSUPPORTED offset, otherwise the text holds formatted precipitation and the
     * offset is picked for day or night at the location.
     */
    private fun parseWeather(weatherObject: JsonObject?): ItemLabel {
        val data = ItemLabel()
        val defaultWeatherIcon = IconWidgetHelper.INSTANCE.getDefaultIcon()
        data.text = null
        data.iconResId = WeatherIcon.UNSUPPORTED + defaultWeatherIcon
        if (weatherObject != null) {
            weatherParser.updateFrom(weatherObject)
            data.text = PrecipitationAmounts.format(weatherParser, false)
            data.iconResId = defaultWeatherIcon + iconPicker.pickForDayTime(weatherParser, isNightNow())
            // A zero update time is only logged; the label is still returned.
            if (weatherParser.updateTime.timeMillis == 0L) {
                Logger.w("StationsListActivity, updateTime is null")
            }
        }
        return data
    }

    private fun createStationBundle(stationId: String): Bundle {
        var bundle = Bundle()
        bundle.putString("station_id", stationId)
        return bundle
    }

    /**
     * A cached label is published at once; with no cache, a new load starts only if none is
     * running, otherwise the view is just told it is loading.
     */
    fun refreshSelected() {
        val station = getSelectedStation() ?: return
        val cached = weatherCache.get(station.itemId)
        if (cached == null) {
            if (currentLoadTask == null) {
                loadWeather(station)
            } else {
                weatherLiveData.value = Resource.loading()
            }
        } else {
            weatherLiveData.value = Resource.success(cached)
        }
    }

    /**
     * Listeners are removed before cancelling, so no finish event from this task reaches
     * loadListener; weatherData keeps its last value.
     */
    fun cancelLoad() {
        val task = currentLoadTask ?: return
        task.onFinishSignal.removeAll()
        task.cancel()
        currentLoadTask = null
    }

    fun setOnTaskFinished(value: ((LatLng) -> Unit)?) {
        onTaskFinished = value
    }

    fun setOnPanelVisibilityChanged(value: ((Boolean) -> Unit)?) {
        onPanelVisibilityChanged = value
    }

    fun setOnStationOpen(value: ((Bundle) -> Unit)?) {
        onStationOpen = value
    }

    fun setOnLicenseRequired(value: (() -> Unit)?) {
        onLicenseRequired = value
    }

    fun setOnStationPanelChanged(value: ((StationItem, Boolean) -> Unit)?) {
        onStationPanelChanged = value
    }

    fun setSelectedStationId(value: String?) {
        this.selectedStationId = value
    }

    /**
     * Returns true only if a loaded station was selected and has now been cleared.
     */
    fun dismissSelection(): Boolean {
        val station = getSelectedStation() ?: return false
        clearSelection()
        return true
    }

    fun getOnPanelVisibilityChanged(): ((Boolean) -> Unit)? {
        return onPanelVisibilityChanged
    }

    fun getOnStationOpen(): ((Bundle) -> Unit)? {
        return onStationOpen
    }

    fun getOnStationPanelChanged(): ((StationItem, Boolean) -> Unit)? {
        return onStationPanelChanged
    }

    private fun getLocationInfo(): LocationInfo {
        return LocationInfoCollection.requireInfo(getLocationId())
    }

    /**
     * Null when the list has not loaded, nothing is selected, or the id is not in the list.
     */
    fun getSelectedStation(): StationItem? {
        val stations = stationsLiveData.value?.data ?: return null

        val selectedStationId = selectedStationId ?: return null
        val station = stations.firstOrNull() { it.itemId == selectedStationId }
        return station
    }

    private fun getLatitude(): Double {
        return args.getDouble("extra_lat")
    }

    private fun getLongitude(): Double {
        return args.getDouble("extra_long")
    }

    /**
     * Throws kotlin.Error, not an Exception, when the bundle has no location id.
     */
    private fun getLocationId(): String {
        val id = args.getString("location_id")
        if (id == null) {
            throw Error("Location id null")
        }
        return id
    }

    /**
     * Publishes an error when the download failed or the response has no "station" element;
     * stationsTask is cleared only on success.
     */
    private fun parseStations() {
        val task = stationsTask ?: return
        if (!task.isSuccess) {
            stationsLiveData.value = Resource.error(ErrorStrings.translate("Error"))
            return
        }
        val json = checkNotNull(task.json)
        val rootObject = json.jsonObject
        val idSet = HashSet<String>()
        val stations = JsonUtils.getElement(rootObject, "station")
        // The server may return a single object instead of an array; it is wrapped so the loop
        // handles both shapes.
        val array: JsonArray = when (stations) {
            is JsonArray -> stations
            null -> null
            else -> {
                JsonArray(arrayListOf(stations.jsonObject))
            }
        } ?: kotlin.run {
            stationsLiveData.value = Resource.error(ErrorStrings.translate("Error"))
            return
        }
        val list = ArrayList<StationItem>()
        var i = 0
        val n = array.size
        while (i < n) {
            // Every element must be a JSON object; any other element makes this cast throw.
            val station = array[i] as JsonObject
            // Entries without an id all share the empty key, so only the first of them can be
            // kept.
            val id = JsonUtils.getString(station, "id") ?: ""
            // The first occurrence of an id wins; the id is recorded even if Station.fromJson
            // rejects the entry, so a later duplicate is skipped too.
            if (!idSet.contains(id)) {
                idSet.add(id)
                val item = StationFactory.parseStation(station)
                val stationMpInfo = Station.fromJson(station)
                if (stationMpInfo != null) {
                    item.station = stationMpInfo
                    list.add(item)
                }
            }
            i++
        }
        stationsLiveData.value = Resource.success(list)
        stationsTask = null
    }

    private fun handleLoadTaskFinish(task: WeatherTask) {
        Logger.i("StationsMapViewModel", "handleLoadTaskFinish: ${task.request.locationId}")
        // A finish after cancelLoad, when currentLoadTask is null, is ignored.
        if (currentLoadTask == null) return
        currentLoadTask = null
        if (!task.isSuccess) {
            weatherLiveData.setValue(Resource.error(null))
            return
        }
        // A successful task must carry a record; a record without a "weather" object yields the
        // default label from parseWeather.
        val weatherObject = JsonUtils.getObject(checkNotNull(task.record).toJson(), "weather")
        weatherLiveData.value = Resource.success(parseWeather(weatherObject))
    }

    fun isNightNow(): Boolean {
        val info = getLocationInfo()
        return isNight(Clock.now(), info)
    }

    /**
     * The sun's elevation at the location decides: below zero is night, so exactly zero counts as
     * day.
     */
    fun isNight(time: Long, locationInfo: LocationInfo): Boolean {
        timeZoneCalc.setTime(time)
        val night = timeZoneCalc.sunPosition(locationInfo.geoPoint).elevation < 0
        return night
    }

    fun onViewCreated(args: Bundle) {
        this.args = args
    }

    fun resetSelection() {
        clearSelection()
    }

    override fun onCleared() {
        onTaskFinished = null
        onPanelVisibilityChanged = null
        onStationPanelChanged = null
        onLicenseRequired = null
        onStationOpen = null
    }

    /**
     * Builds the URL from the bundle coordinates, forces a fresh download, and publishes loading
     * before starting; parseStations then reads the result through stationsTask.
     */
    fun startStationsLoad() {
        val url = StationFactory.buildStationListUrl(getLatitude(), getLongitude())
        val task = JsonDownloadTask(url)
        task.reload = true
        task.onFinishSignal.add(CallbackAdapter.create<LibEvent> { parseStations() })
        stationsLiveData.value = Resource.loading()
        task.start()
        stationsTask = task
    }

    /**
     * Requests cacheable current weather for the location, pinned to the station's id and
     * provider; the shared loadListener routes the result to handleLoadTaskFinish.
     */
    private fun loadWeather(station: StationItem) {
        Logger.d("StationsMapViewModel", "loadWeather: item=$station")
        val stationId = station.itemId
        val providerId = station.providerId
        val request = WeatherRequest(getLocationId(), "current", providerId)
        request.source = "stationsList"
        request.cacheable = true
        request.setStationId(stationId)
        val task = WeatherTask(request)
        task.onFinishSignal.add(loadListener)
        currentLoadTask = task
        task.start()
    }

    /**
     * Stations with isAeris set need unlimited access; without it the station is remembered and
     * onLicenseRequired fires instead of opening.
     */
    fun openStation(station: StationItem) {
        val unlimitedAccess = Host.getInstance().settings.unlimitedAccessManager
        if (station.isAeris && !unlimitedAccess.unlimited) {
            pendingStationId = station.itemId
            onLicenseRequired?.invoke()
            return
        }
        getOnStationOpen()?.invoke(createStationBundle(station.itemId))
    }

    /**
     * onLicenseUpdated runs only if a station is pending and the access state differs from
     * wasUnlimited; pendingStationId is cleared afterwards in both branches, so onLicenseUpdated
     * can still read it.
     */
    fun checkLicenseChange() {
        val nowUnlimited = Host.getInstance().settings.unlimitedAccessManager.unlimited
        if (pendingStationId != null && nowUnlimited != wasUnlimited) {
            onLicenseUpdated(nowUnlimited)
        } else {
            wasUnlimited = Host.getInstance().settings.unlimitedAccessManager.unlimited
        }
        pendingStationId = null
    }

    /**
     * Opens the pending station only when access was gained, and returns quietly if the list or
     * the station is no longer present.
     */
    private fun onLicenseUpdated(nowUnlimited: Boolean) {
        Logger.i("StationsMapViewModel", "onLicenseUpdated: nowUnlimited=$nowUnlimited")
        if (nowUnlimited) {
            val stations = stationsLiveData.value ?: return
            val station = stations.data?.firstOrNull {
                it.itemId == pendingStationId
            } ?: return
            getOnStationOpen()?.invoke(createStationBundle(station.itemId))
        }
    }

    /**
     * Throws IllegalStateException if the id is not in the loaded list; the old station is
     * deselected first, so picking the same station again fires false and then true.
     */
    fun selectStation(stationId: String) {
        Logger.i("StationsMapViewModel", "onStationClick: $stationId")
        val stations = stationsLiveData.value?.data ?: return
        val station = stations.firstOrNull { it.itemId == stationId }
        checkNotNull(station)

        val activeId = selectedStationId
        if (activeId != null) {
            val oldStation = stations.firstOrNull { it.itemId == activeId }
            if (oldStation != null) {
                getOnStationPanelChanged()?.invoke(oldStation, false)
            }
        }

        selectedStationId = stationId
        onStationPanelChanged?.invoke(station, true)
        onPanelVisibilityChanged?.invoke(true)
    }

    companion object StationFactory {
        /**
         * For example, params {a="1", b=null} add "&a=1&b" after the fixed request, coordinate,
         * output, format and cid parts.
         */
        fun buildStationListUrl(lat: Double, lon: Double): String {
            val server = YoServer
            val sb = StringBuilder(server.serverScriptUrl)
            sb.append("?request=station_list")
            val f = CoordinateFormat
            sb.append("&lat=" + f.formatEarthCoordinateOrNull(lat))
            sb.append("&lon=" + f.formatEarthCoordinateOrNull(lon))
            sb.append("&output=json&format=2")
            sb.append("&cid=")
            sb.append(server.clientId)
            val params = YoServer.params
            for (i in params.keys) {
                val value = params.getItem(i)
                if (value != null) {
                    sb.append("&")
                    sb.append(i)
                    sb.append("=")
                    sb.append(value)
                } else {
                    sb.append("&")
                    sb.append(i)
                }
            }
            return sb.toString()
        }


        fun getStationIcon(pws: Boolean): Int {
            return if (pws) R.drawable.ic_baseline_settings_input_antenna_24 else R.drawable.ic_airport_24px
        }

        /**
         * Missing id, type or name become empty strings; types "pws" and "madis" count as personal
         * stations and get the antenna icon, all others the airport icon.
         */
        fun parseStation(node: JsonObject): StationItem {
            val id = JsonUtils.getString(node, "id") ?: ""
            val type = JsonUtils.getString(node, "type") ?: ""
            val name = JsonUtils.getString(node, "name") ?: ""
            val distance = JsonUtils.getFloat(node, "distance")
            val provider = JsonUtils.getString(node, "provider")
            val pws = type == "pws" || type == "madis"
            val latitude = JsonUtils.getDouble(node, "latitude")
            val longitude = JsonUtils.getDouble(node, "longitude")
            var normalizedName = Station.normalizeName(name)
            val icon = getStationIcon(pws)
            // Provider defaults to "metar" when the node has none.
            val item = StationItem(id, normalizedName, provider ?: "metar", null)
            val idNormalized = Station.normalizeId(id)
            // The summary is set only when the normalized name differs from the normalized id; the
            // note always holds the id.
            if (normalizedName != idNormalized) {
                item.summary = idNormalized
            }
            item.note = idNormalized
            // The sort order holds the icon drawable id, so stations of the same kind share one
            // value.
            item.sortOrder = icon
            item.distance = distance
            item.latitude = latitude
            item.longitude = longitude
            return item
        }

        /**
         * Keys must match those read by getLatitude, getLongitude and getLocationId.
         */
        fun createArgs(lat: Double, lon: Double, locationId: String): Bundle {
            val args = Bundle()
            args.putDouble("extra_lat", lat)
            args.putDouble("extra_long", lon)
            args.putString("location_id", locationId)
            return args
        }
    }

}
