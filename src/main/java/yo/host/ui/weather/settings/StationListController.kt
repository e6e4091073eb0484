/*
 * Backs a station picker for one location: it downloads a list of nearby weather stations, builds
 * StationItem rows with the location's own station first, and loads current weather for rows on
 * demand. Callers call loadStations, which fetches the list and reports progress, success or error
 * through onStateChanged. They then call loadWeatherIfNeeded for the rows they show; each request
 * is tracked in pendingRequests until its listener applies the result, and onAllLoaded fires once
 * none are pending. Setting selectedStationId moves the isSelected flag between rows and reports
 * each changed row through onItemUpdated.
 */
package yo.host.ui.weather.settings

import android.os.Bundle

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import rs.lib.mp.Logger
import rs.lib.mp.CrashReporter
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import rs.lib.mp.time.TimeFormatter
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener

import app.weather.PrecipitationAmounts
import app.weather.Weather
import app.weather.WeatherRequest
import app.core.lib.model.weather.WeatherTask
import app.widget.icon.IconWidgetHelper

import lib.android.util.PathUtils

import yo.host.ui.landscape.menu.action.FooterState
import yo.host.ui.weather.map.StationsMapViewModel

import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.Station

class StationListController(private val arguments: Bundle) {
    var stations: MutableList<StationItem> = mutableListOf()
        private set
    private val weatherData = Weather()
    private val iconPicker = WeatherIconPicker()
    /**
     * Running weather tasks keyed by station id, with the empty string standing for the location's
     * own station; an entry is removed when its task finishes, whether or not it succeeded.
     */
    private val pendingRequests: MutableMap<String, WeatherTask> = HashMap()
    /**
     * Labels already built, keyed by itemId, so a row whose weather has loaded is not requested
     * again.
     */
    private val weatherByStationId = mutableMapOf<String, ItemLabel>()
    private var loadTask: JsonDownloadTask? = null
    private var isLoading = false
    var selectedStationId: String? = null
        set(value) {
            // Once any change has been seen, selectionChanged stays true, so every later
            // assignment reruns the deselect and select pass even when the value is unchanged.
            if (value != field) {
                selectionChanged = true
            }
            if (selectionChanged) {
                // Selected rows are copied before they are cleared, so the list is not walked
                // while its items are being changed.
                val oldCurrentStationItems = mutableListOf<StationItem>()
                oldCurrentStationItems.addAll(stations.filter { it.isSelected })
                oldCurrentStationItems
                    .forEach {
                        it.isSelected = false
                        onItemUpdated?.invoke(it)
                    }
                val currentStationItem = stations.find { it.itemId == value }
                currentStationItem?.let {
                    it.isSelected = true
                    onItemUpdated?.invoke(it)
                }
            }
            field = value
        }
    private var selectionChanged = false
    var onAllLoaded: (() -> Unit)? = null
    var onItemUpdated: ((WeatherListItem2) -> Unit)? = null
    var onStateChanged: ((FooterState) -> Unit)? = null

    init {
        // This runs after the fields above have their initial values and while stations is still
        // empty, so it only records the id; a location without a station gets the empty string
        // rather than null.
        selectedStationId = location.getStation()?.getId() ?: ""
        Logger.logDebug("StationListController", "init: selectedStationId=$selectedStationId")
    }

    private val locationId: String
        get() = checkNotNull(arguments.getString(EXTRA_LOCATION_ID))
    private val location: LocationInfo
        get() = LocationInfoCollection.requireInfo(locationId)
    private val latitude: Double
        get() = arguments.getDouble(EXTRA_LATITUDE_ID, Float.NaN.toDouble())
    private val longitude: Double
        get() = arguments.getDouble(EXTRA_LONGITUDE_ID, Float.NaN.toDouble())
    private val isNight: Boolean
        get() = arguments.getBoolean(EXTRA_IS_NIGHT, false)

    fun clearCallbacks() {
        onItemUpdated = null
        onStateChanged = null
        onAllLoaded = null
    }

    private val stationsLoadListener = object : LibEventListener<LibEvent> {
        override fun onEvent(value: LibEvent?) {
            Logger.logDebug("StationListController", "onStationsLoadFinish")
            // The data for the handlers below comes from the stored loadTask rather than from the
            // event; the event is used only to consume it on error.
            val event = value as TaskEvent
            val task = checkNotNull(loadTask)
            val error = task.error

            if (isLoading) {
                buildDefaultStations()
            } else {
                stations = mutableListOf()

                // On a failed download the list holds only the current-location row, and the
                // footer shows the error.
                if (error != null) {
                    Logger.logDebug(
                        "StationListController",
                        "onLoadFinish(), error...${error.errorMessage}".trimIndent()
                    )

                    event.consume()

                    addCurrentLocation(stations)
                    onStateChanged?.invoke(FooterState.ERROR)
                } else {
                    // The listener is detached and loadTask cleared before the cancel check, so a
                    // cancelled task leaves nothing attached.
                    loadTask?.let {
                        it.onFinishSignal.remove(this)
                        loadTask = null
                    }

                    if (task.isCancelled) return

                    val json = checkNotNull(task.json).jsonObject
                    val loadedIds = HashSet<String>()
                    val stationListJson = JsonUtils.findElement(json, "station")
                    // The "station" element may be an array or a single object; a single object is
                    // wrapped in a one-element array so that both cases share the loop below.
                    val stationsJson = when {
                        stationListJson is JsonArray -> stationListJson
                        stationListJson != null -> kotlinx.serialization.json.JsonArray(
                            listOf(stationListJson.jsonObject)
                        )
                        else -> null
                    }

                    if (stationsJson == null) {
                        addCurrentLocation(stations)
                        onStateChanged?.invoke(FooterState.ERROR)
                        return
                    }

                    val newStations = mutableListOf<StationItem>()
                    // The current-location row is added first, so it stays at the top of the new
                    // list.
                    addCurrentLocation(newStations)
                    val existingCurrentItem =
                        newStations.find { selectedStationId == it.itemId }
                    val currentStation =
                        existingCurrentItem?.station

                    for (i in 0 until stationsJson.size) {
                        val o = stationsJson[i] as JsonObject
                        val id = JsonUtils.findString(o, "id") ?: ""
                        // Rows are de-duplicated by id, and a missing id counts as the empty
                        // string, so only the first entry without an id is kept.
                        if (loadedIds.contains(id)) continue

                        loadedIds.add(id)

                        val item = StationsMapViewModel.parseStation(o)
                        Station.fromJson(o)?.let {
                            // A downloaded station that matches the current-location row replaces
                            // that row's Station instead of adding a second row; entries that
                            // Station.fromJson cannot parse are skipped.
                            if (existingCurrentItem != null && currentStation != null && currentStation.getId() == it.getId()) {
                                existingCurrentItem.station = it
                            } else {
                                item.station = it
                                newStations.add(item)
                            }
                        }
                    }
                    if (selectedStationId == "") {
                        stations
                            .find { it.itemId == "" }
                            ?.let { it.isSelected = true }
                    }
                    stations.addAll(newStations)

                    Logger.logDebug(
                        "StationListController",
                        "onStationsLoadFinish: stations ${newStations.size}"
                    )
                    onStateChanged?.invoke(FooterState.SUCCESS)
                }
            }
        }
    }
    private val weatherLoadListener = object : LibEventListener<LibEvent> {
        override fun onEvent(value: LibEvent?) {
            val task = (value as TaskEvent).task as WeatherTask
            // Only results for requests still tracked here are used; the request's station id is
            // null for the location's own station, which matches the empty-string key that
            // loadWeather stores.
            if (!pendingRequests.containsKey(task.request.stationId ?: "")) return
            pendingRequests.remove(task.request.stationId ?: "")

            // A failed task still counts toward completion, so onAllLoaded can fire even when some
            // rows got no weather.
            if (!task.isSuccess) {
                notifyAllLoaded()
                return
            }
            val json = checkNotNull(task.record).toJson()
            val weatherJson = JsonUtils.findObject(
                json, "weather"
            )
            applyStationWeather(task.request.locationId, task.request.stationId ?: "", weatherJson)
            notifyAllLoaded()
        }
    }

    private fun requestStations() {
        val url = StationsMapViewModel.buildStationListUrl(latitude, longitude)
        val task = JsonDownloadTask(url)
        task.reload = true
        task.onFinishSignal.add(stationsLoadListener)
        // The footer switches to progress before the task starts; the task is stored in loadTask
        // so that the finish listener and a later loadStations call can reach it.
        onStateChanged?.invoke(FooterState.PROGRESS)
        task.start()
        loadTask = task
    }

    /**
     * Falls back to stations[0], the current-location item, when locationId is empty or no station
     * matches. Nothing is applied when stations is empty.
     */
    private fun applyStationWeather(locationId: String?, stationId: String?, weatherJson: JsonObject?) {
        var item = stations.firstOrNull() ?: return
        if (!locationId.isNullOrEmpty()) {
            stations.find { stationId == it.station?.getId() }?.let {
                item = it
            }
        }
        // The label starts as an unsupported icon with no text, and it keeps that state when no
        // weather JSON came back.
        val label = ItemLabel()
        val iconId = IconWidgetHelper.INSTANCE.getDefaultIcon()
        label.text = null
        label.iconResId = WeatherIcon.UNSUPPORTED + iconId
        if (weatherJson != null) {
            weatherData.updateFrom(weatherJson)
            label.text = PrecipitationAmounts.formatWeather(weatherData, false)
            label.iconResId = iconId + iconPicker.pickForDayTime(weatherData, isNight)

            val updateTime = weatherData.updateTime.timeMillis
            if (updateTime == 0L) {
                CrashReporter.logException(
                    IllegalStateException("StationsListActivity, updateTime is null")
                )
            } else {
                // delta is in milliseconds. For example, 5400000 ms gives a duration of 5400 s,
                // and isCurrent becomes false because it is over one hour (3600000 ms).
                val delta = Clock.now() - updateTime
                item.statusText = TimeFormatter.formatDuration(delta / 1000)
                item.isCurrent = delta < 3600000
            }
        }
        item.label = label
        // Caching the label under itemId stops loadWeatherIfNeeded from requesting this row again.
        weatherByStationId.put(item.itemId, label)
        Logger.logIfEnabled("StationListController", "onWeatherLoaded: $item, success=${weatherJson != null}")
    }

    private fun addCurrentLocation(list: MutableList<StationItem>) {
        // The row is built from the location's own station; nothing is added when that station is
        // absent or the selected id is null.
        if (selectedStationId == null) return

        val station = location.getStation() ?: return
        // When the location has no provider for "current", "metar" is used.
        val model: String = location.getProviderId("current") ?: "metar"
        val name = station.getName()
        val stationId = station.getId()
        // The id is shown as a summary only when it differs from the name, so a station whose name
        // equals its id gets an empty summary.
        val summary = if (name == stationId) "" else stationId

        val item = StationItem(
            station.getId() ?: "",
            name ?: "",
            model,
            station
        )
        item.summary = summary
        // This row is always marked selected when it is built.
        item.isSelected = true
        item.sortOrder = StationsMapViewModel.getStationIcon(station.isPwsOrMadis())
        item.distance = station.distance
        list.add(item)
    }

    // Builds placeholder stations; the list is not kept
    private fun buildDefaultStations() {
        val items: MutableList<StationItem> = ArrayList()
        var i = 1
        while (true) {
            val id = "id-$i"
            val name = "name-$i"
            val model = "provider-$i"
            val station = checkNotNull(Station.fromJson(JsonObject(emptyMap())))
            val item = StationItem(id, name, model, station)
            item.summary = "summary-${i}"
            items.add(item)
            if (++i > 10) break
        }
        onStateChanged?.invoke(FooterState.SUCCESS)
    }

    private fun loadWeather(item: StationItem) {
        Logger.logIfEnabled("StationListController", "loadWeather: item=$item")
        // An empty itemId means the location's own station, so no stationId is set on the request
        // and the task is tracked under the empty-string key.
        val newStationId = if (PathUtils.isEqual(item.itemId, "")) null else item.itemId
        // A request already running for this station is not started again.
        if (pendingRequests.containsKey(newStationId ?: "")) return

        val request = WeatherRequest(
            locationId,
            "current",
            item.providerId
        )
        request.source = "stationsList"
        request.cacheable = true
        if (!newStationId.isNullOrEmpty()) {
            request.stationId = newStationId
        }
        val task = WeatherTask(request)
        task.onFinishSignal.add(weatherLoadListener)
        // The task is registered before start so that the finish listener finds its key.
        pendingRequests[newStationId ?: ""] = task
        task.start()
    }

    private var loadOnce: Boolean = false

    fun loadWeatherIfNeeded(item: StationItem) {
        // A row is skipped when its weather is cached or its request is already running.
        if (weatherByStationId.containsKey(item.itemId)) {
            return
        }
        if (pendingRequests.containsKey(item.itemId)) {
            return
        }
        if (loadOnce) {
            if (weatherByStationId.isNotEmpty() || pendingRequests.isNotEmpty()) {
                return
            }
        }
        loadWeather(item)
    }

    private fun notifyAllLoaded() {
        // This fires only when no request is pending, so with three requests it fires once, after
        // the last one finishes.
        if (pendingRequests.isEmpty()) {
            onAllLoaded?.invoke()
        }
    }

    fun loadStations() {
        Logger.logDebug("StationListController", "loadStationsAsync")
        // Any earlier download is cancelled and the list is reset, so results from an older
        // request do not mix into the new list.
        loadTask?.cancel()
        stations = mutableListOf()
        // Without valid coordinates no download happens, and the list holds only the
        // current-location row, reported as success.
        if (latitude.isNaN() || longitude.isNaN()) {
            Logger.logDebug("StationListController", "loadStationsAsync: invalid lat and lan")
            addCurrentLocation(stations)
            onStateChanged?.invoke(FooterState.SUCCESS)
            return
        }
        requestStations()
    }

    companion object {
        const val EXTRA_LOCATION_ID = "extraLocationId"
        const val EXTRA_LATITUDE_ID = "extraLatitudeId"
        const val EXTRA_LONGITUDE_ID = "extraLongitudeId"
        const val EXTRA_IS_NIGHT = "extraIsNight"
    }
}
