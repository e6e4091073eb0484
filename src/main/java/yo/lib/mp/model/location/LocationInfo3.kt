/*
 * Holds one location's description (id, name, path, city, coordinates, elevation, time zone,
 * season map, landscapes, weather provider ids and an optional station), read from a JSON object
 * and written back to one. parseJson fills the core fields, and the constructor calls it when
 * given JSON. loadWithStation adds provider ids and the station on top of it, and writeJson emits
 * the same keys so its output can be read again. setProviderId, setStation and resetDigest raise a
 * dirty flag that only apply() clears. Most methods call assertThread, and sealing the location
 * also seals its station.
 */
package yo.lib.mp.model.location

import app.landscape.region.LandscapeUrls
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.CrashReporter
import rs.lib.mp.Logger
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pattern.Sealable
import rs.lib.mp.solar.GeoPoint
import rs.lib.mp.time.TimeUtils
import yo.lib.mp.model.location.season.SeasonMap

class LocationInfo3(json: JsonObject? = null) : Sealable() {
    /**
     * These lateinit fields are set only by parseJson or copyFrom, so reading them through the
     * getters before either has run throws UninitializedPropertyAccessException.
     */
    private lateinit var _id: String
    private lateinit var _name: String
    private lateinit var _path: String
    private var city: String? = null
    private var cityDigest: String? = null
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    /**
     * Starts at 0 and keeps its previous value whenever "e_time_zone" parses to NaN.
     */
    private var timeZoneOffset = 0f
    private lateinit var _earthPosition: GeoPoint
    /**
     * NaN stands for no elevation, and writeJson then leaves the "elevation" key out.
     */
    private var elevation = Double.NaN
    private var seasonMap: SeasonMap? = null
    private var landscapes: Array<Landscape2>? = null
    private var digest: String? = null
    private var shortId: String? = null
    private var featureCode: String? = null
    private var station: Station? = null
    /**
     * Set by setProviderId, setStation and resetDigest, cleared only by apply(); parseJson and
     * copyFrom leave it as it is.
     */
    private var dirty = false

    init {
        // Construction throws when id, name or path is missing, just as parseJson does.
        if (json != null) {
            parseJson(json)
        }
    }

    /**
     * Does not copy [Landscape2] items.
     */
    private fun copyLandscapes(srcLandscapes: Array<Landscape2>?): Array<Landscape2>? {
        // The new array holds the same Landscape2 objects, so setActive or setLoaded on an item is
        // seen through both locations.
        if (srcLandscapes == null) return null
        return srcLandscapes.copyOf()
    }

    private fun defaultSeasonMap(): String {
        assertThread()
        // Latitude below zero gets the northern map shifted by half a year, e.g. latitude -33
        // gives autumn from 03.10 where latitude 48 gives spring; _earthPosition must already be
        // set.
        if (getEarthPosition().latitude < 0) {
            return "03.10:autumn/06.01:winter/08.01:spring/11.05:summer"
        }
        else {
            return "03.10:spring/06.01:summer/10.01:autumn/11.05:winter"
        }
    }

    private fun parseLandscapes(json: JsonObject): Array<Landscape2>? {
        assertThread()
        // it some cases l is an object with single array item - just workaround for that
        val lJson = JsonUtils.findValue(json, "l")
        if (lJson == null) {
            CrashReporter.reportException(IllegalArgumentException("\"l\" node missing"))
            return null
        }
        // A lone object is wrapped into a one-element array; any other non-array value fails the
        // cast with ClassCastException.
        val lArray = if (lJson is JsonArray) lJson else JsonArray(listOf(lJson as JsonObject))
        val landscapes = ArrayList<Landscape2>()
        for (landscapeJsonKey in lArray) {
            val landscapeJson = landscapeJsonKey.jsonObject
            val landscape = Landscape2()
            val shortId = JsonUtils.getAttributeOrNull(landscapeJson, "id")
            // An entry without "id" is reported and skipped, so the result can be shorter than the
            // input or empty.
            if (shortId == null) {
                CrashReporter.setExtra("locationId", getId())
                CrashReporter.reportException(IllegalStateException("shortId is null"))
                continue
            }
            landscape.shortId = shortId
            landscape.displayName = JsonUtils.getAttributeOrNull(landscapeJson, "name")
            // The geoname id is normalized the same way as the location id so that the shortId
            // match in parseJson compares like with like.
            landscape.setGeonameId(LocationIdUtils.normalizeNullableId(JsonUtils.getAttributeOrNull(landscapeJson, "geoname_id")))
            // Priority falls back to 1 when "v" is absent, matching the field's default.
            landscape.priority = JsonUtils.getInt(landscapeJson, "v", 1)
            JsonUtils.getArrayOrNull(landscapeJson, "views")?.let {
                landscape.viewIds = Array(it.size) { i -> it[i].jsonPrimitive.content }
            }
            landscapes.add(landscape)
        }
        return landscapes.toTypedArray()
    }

    private fun writeLandscapes(json: MutableMap<String, JsonElement>) {
        assertThread()
        // With no landscapes, no "landscapes" key is written at all.
        val landscapes = getLandscapes() ?: return
        val landscapesJson = LinkedHashMap<String, JsonElement>()
        json["landscapes"] = JsonObject(landscapesJson)
        val lJson = ArrayList<JsonElement>()
        landscapesJson["l"] = JsonArray(lJson)
        for (landscape in landscapes) {
            // An entry that throws while being written is reported and left out; the remaining
            // entries are still written.
            try {
                val landscapeJson = LinkedHashMap<String, JsonElement>()
                JsonUtils.setAttribute(landscapeJson, "id", landscape.shortId)
                JsonUtils.setAttribute(landscapeJson, "name", landscape.displayName)
                JsonUtils.setAttribute(landscapeJson, "geoname_id", landscape.getGeonameId())
                JsonUtils.setInt(landscapeJson, "v", landscape.priority)
                val landscapeViewIds = landscape.viewIds
                if (landscapeViewIds != null) {
                    val viewsJson = ArrayList<JsonElement>()
                    for (viewId in landscapeViewIds) {
                        viewsJson.add(JsonPrimitive(viewId))
                    }
                    JsonUtils.setArray(landscapeJson, "views", JsonArray(viewsJson))
                }
                lJson.add(JsonObject(landscapeJson))
            }
            catch (e: Exception) {
                CrashReporter.reportException(e)
            }
        }
    }

    fun apply() {
        assertThread()
        dirty = false
    }

    fun resetDigest() {
        assertThread()
        digest = ""
        dirty = true
    }

    fun getPathKey(): String? {
        assertThread()
        val shortId = getShortId()
        if (shortId == null) {
            // Without a short id only feature code "AIRP" yields a key, the fixed airport key;
            // every other location gets null.
            return if ("AIRP" == getFeatureCode()) "com.yowindow.airport" else null
        }
        return LandscapeUrls.getLandscapeWebUrl(shortId)
    }

    fun getId() : String {
        assertThread()
        return _id
    }

    fun getName(): String {
        assertThread()
        return _name
    }

    fun getCity(): String? {
        // Unlike most getters this one skips assertThread; city is null when absent or when it
        // equals the location id.
        return city
    }

    fun getDigest(): String? {
        assertThread()
        return digest
    }

    fun getEarthPosition(): GeoPoint {
        assertThread()
        return _earthPosition
    }

    fun getElevation() = elevation

    fun getFeatureCode(): String? {
        assertThread()
        return featureCode
    }

    fun getShortId(): String? {
        assertThread()
        return shortId
    }

    fun getLandscapes(): Array<Landscape2>? {
        assertThread()
        return landscapes
    }

    fun getPath(): String {
        assertThread()
        return _path
    }

    fun getProviderId(requestId: String): String? {
        assertThread()
        // "nowcasting" always maps to a fixed provider and is not stored; any other unknown
        // request id is recorded as a crash-report extra and throws.
        return when (requestId) {
            "current" -> currentProviderId
            "forecast" -> forecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> {
                CrashReporter.setExtra("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    fun getSeasonMap(): SeasonMap? {
        assertThread()
        return seasonMap
    }

    fun getStation(): Station? {
        assertThread()
        return station
    }

    fun getTimeZoneOffset(): Float {
        assertThread()
        return timeZoneOffset
    }

    fun hasCity(): Boolean {
        assertThread()
        return city != null
    }

    fun isDirty(): Boolean {
        assertThread()
        return dirty
    }

    fun loadWithStation(json: JsonObject): Boolean {
        assertThread()
        // Provider ids and the station are read even when parseJson returns false; a missing or
        // id-less "station" object yields null, which clears any current station.
        val result = parseJson(json)
        currentProviderId = JsonUtils.getAttributeOrNull(json, "currentProviderId")
        forecastProviderId = JsonUtils.getAttributeOrNull(json, "forecastProviderId")
        val stationJson = JsonUtils.getObjectOrNull(json, "station")
        val station = Station.fromJson(stationJson)
        setStation(station)
        return result
    }

    fun parseJson(json: JsonObject): Boolean {
        assertThread()
        // checkNotNull throws IllegalStateException when "id" is absent or normalizes to null.
        // Fields are assigned in order, so a later failure on name or path leaves the new id in
        // place.
        _id = checkNotNull(LocationIdUtils.normalizeNullableId(JsonUtils.getAttributeOrNull(json, "id")))
        _name = JsonUtils.getAttributeOrNull(json, "name") ?: run {
            throw IllegalStateException("name is null")
        }
        _path = JsonUtils.getAttributeOrNull(json, "path") ?: run {
            throw IllegalStateException("path is null")
        }

        city = JsonUtils.getAttributeOrNull(json, "city")
        // A city equal to the location itself is reported and dropped, e.g. id "123" with city
        // "123" leaves city null.
        if (LocationIdUtils.normalizeNullableId(getId()) == LocationIdUtils.normalizeNullableId(city)) {
            CrashReporter.setExtra("cityId", city)
            CrashReporter.reportException(IllegalStateException("cityId matches regionId"))
            city = null
        }
        cityDigest = JsonUtils.getAttributeOrNull(json, "e_city_digest")
        val lat = JsonUtils.getFloat(json, "latitude")
        val lon = JsonUtils.getFloat(json, "longitude")
        // Missing coordinates return false before anything below runs, so elevation, time zone,
        // season map, digest, feature code, landscapes and shortId keep their previous values.
        if (lat.isNaN() || lon.isNaN()) return false
        _earthPosition = GeoPoint(lat, lon)
        elevation = JsonUtils.getFloat(json, "elevation").toDouble()
        val timeZone = TimeUtils.parseTimeZone(JsonUtils.getAttributeOrNull(json, "e_time_zone"))
        // A NaN result keeps the previous offset rather than resetting it to 0.
        if (!timeZone.isNaN()) setTimeZoneOffset(timeZone)
        var seasonMapString = JsonUtils.getAttributeOrNull(json, "season_map")
        if (seasonMapString == null) {
            // The default depends on latitude, which is why this step comes after _earthPosition
            // is set.
            seasonMapString = defaultSeasonMap()
        }
        seasonMap = SeasonMap(seasonMapString)
        digest = JsonUtils.getAttributeOrNull(json, "e_digest")
        featureCode = JsonUtils.getAttributeOrNull(json, "feature_code")
        // shortId comes from the first landscape whose geoname id equals the location id, e.g.
        // location "123" with landscape {id "abc", geoname_id "123"} gives "abc". Without a match,
        // or without a "landscapes" object, the previous shortId and landscapes stay.
        JsonUtils.getObjectOrNull(json, "landscapes")?.let { landscapesJson ->
            landscapes = parseLandscapes(landscapesJson)
            val list = getLandscapes()
            if (list != null) {
                val locationId = getId()
                for (landscape in list) {
                    val landscapeId = landscape.getGeonameId() ?: continue
                    if (locationId == landscapeId) {
                        shortId = landscape.shortId
                        break
                    }
                }
            }
        }
        return true
    }

    /**
     * Station, position and season map get their own copies, while the landscape array shares its
     * items. Going through setStation means a station with the same id as the current one is not
     * replaced, and a change marks this location dirty.
     */
    fun copyFrom(ob: LocationInfo3) {
        assertThread()
        _id = ob.getId()
        _name = ob.getName()
        _path = ob.getPath()
        city = ob.city
        cityDigest = ob.cityDigest
        setTimeZoneOffset(ob.getTimeZoneOffset())
        digest = ob.getDigest()
        featureCode = ob.getFeatureCode()
        currentProviderId = ob.currentProviderId
        forecastProviderId = ob.forecastProviderId
        shortId = ob.getShortId()
        landscapes = copyLandscapes(ob.getLandscapes())
        setStation(ob.getStation()?.copy())
        _earthPosition = ob._earthPosition.copy()
        elevation = ob.elevation
        seasonMap = ob.getSeasonMap()?.copy()
    }

    fun setProviderId(requestId: String, providerId: String?) {
        assertThread()
        // Equal values return early so dirty stays unset. For "nowcasting" this means setting
        // "foreca-nowcasting" is a silent no-op and any other value throws below.
        if (getProviderId(requestId) == providerId) return
        when (requestId) {
            "current" -> currentProviderId = providerId
            "forecast" -> forecastProviderId = providerId
            else -> {
                CrashReporter.setExtra("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
        dirty = true
    }

    /**
     * Keys mirror those read by parseJson and loadWithStation, so the written object can be loaded
     * again; coordinates and elevation are stored as strings.
     */
    fun writeJson(json: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.setAttribute(json, "id", getId())
        JsonUtils.setAttribute(json, "name", getName())
        JsonUtils.setAttribute(json, "path", getPath())
        JsonUtils.setAttribute(json, "city", city)
        JsonUtils.setAttribute(json, "e_city_digest", cityDigest)
        val p = _earthPosition
        JsonUtils.setAttribute(json, "latitude", "${p.latitude}")
        JsonUtils.setAttribute(json, "longitude", "${p.longitude}")
        if (!elevation.isNaN()) JsonUtils.setAttribute(json, "elevation", "$elevation")
        JsonUtils.setAttribute(json, "e_time_zone", TimeUtils.formatTimeZone(getTimeZoneOffset()))
        val seasonMap = getSeasonMap()
        if (seasonMap == null) Logger.error("seasonMap is null")
        // The season map is stored in its string form, the same form that SeasonMap is built from
        // in parseJson.
        JsonUtils.setAttribute(json, "season_map", getSeasonMap().toString())
        JsonUtils.setAttribute(json, "e_digest", getDigest())
        JsonUtils.setAttribute(json, "feature_code", getFeatureCode())
        JsonUtils.setAttribute(json, "currentProviderId", currentProviderId)
        JsonUtils.setAttribute(json, "forecastProviderId", forecastProviderId)
        getStation()?.let { station ->
            val stationJson = LinkedHashMap<String, JsonElement>()
            JsonUtils.setObject(json, "station", JsonObject(stationJson))
            station.writeJson(stationJson)
        }
        // Landscapes come last and, when present, add a "landscapes" object holding an "l" array.
        writeLandscapes(json)
    }

    fun setStation(value: Station?) {
        assertThread()
        // A station with the same id as the current one counts as unchanged, so a newer object
        // with the same id but a different name is ignored and dirty is not set.
        if (station === value) return
        val current = station
        if (value != null && current != null) {
            if (current.getId() == value.getId()) return
        }
        station = value
        dirty = true
    }

    fun setTimeZoneOffset(value: Float) {
        assertThread()
        timeZoneOffset = value
    }

    companion object Companion

    override fun doSeal() {
        // Only the station is sealed here.
        getStation()?.seal()
    }

    /**
     * Equality and hash use shortId alone, so two entries with the same id are equal whatever
     * their names, views or flags.
     */
    class Landscape2 {
        var displayName: String? = null
        lateinit var shortId: String
        private var geonameId: String? = null
        fun getGeonameId(): String? {
            return geonameId
        }

        var viewIds: Array<String>? = null

        var priority = 1
        /**
         * The active and loaded flags are neither read by parseLandscapes nor written by
         * writeLandscapes; they live only in memory.
         */
        private var active = false
        private var loaded = false

        fun hasView(value: String): Boolean {
            val viewIds = viewIds
            // A landscape without view ids has no view, so the result is false.
            return viewIds?.contains(value) ?: false
        }

        fun isActive(): Boolean {
            return active
        }

        fun isLoaded(): Boolean {
            return loaded
        }

        fun setGeonameId(token: String?) {
            geonameId = token
        }

        fun setLoaded(value: Boolean) {
            loaded = value
        }

        fun setActive(value: Boolean) {
            active = value
        }

        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (this === other) return true
            val landscape = other as Landscape2
            return this.shortId == landscape.shortId
        }

        override fun hashCode(): Int {
            return shortId.hashCode()
        }
    }
}
