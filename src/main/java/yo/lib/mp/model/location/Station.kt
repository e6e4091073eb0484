/*
 * Describes the weather station attached to a location: id, name, type, position, district and
 * distance. fromJson builds one through loadJson, since the constructor is private, and writeJson
 * writes the same keys back. Ids and names are normalized on load by stripping known prefixes.
 * copy() gives a duplicate, and LocationInfo3 seals its station when it is sealed itself.
 */
package yo.lib.mp.model.location

import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.CrashReporter
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pattern.Sealable

/**
 * Weather station (METAR or PWS)
 */
class Station private constructor() : Sealable() {

    private var id: String? = null
    private var name: String? = null
    /**
     * Computed on each read, e.g. id "pws_abc" gives "abc"; null when no id is set.
     */
    val normalizedId: String? get() {
        val stationId = this.id ?: return null
        return Station.normalizeId(stationId)
    }
    private var position: rs.lib.mp.solar.GeoPoint? = null

    /**
     * metar, pws, madis
     */
    private var type: String = "metar"

    /**
     * NaN when the JSON has no distance; setting it checks the thread.
     */
    var distance: Float = Float.NaN
        set(value) {
            assertThread()
            field = value
        }

    /** The district the station stands in ("district" attribute), shown before its name; null when not sent. */
    var districtName: String? = null

    fun copy(): Station {
        // distance is not carried over, so the copy's distance is NaN.
        return Station().also { that ->
            that.setId(id)
            that.setName(name)
            that.type = type
            that.setPosition(position?.copy())
            that.districtName = districtName
        }
    }

    fun getNormalizedStationId(): String? {
        return normalizedId
    }

    fun getId(): String? {
        return this.id
    }

    fun isPwsOrMadis(): Boolean {
        assertThread()
        return type == "pws" || type == "madis"
    }

    fun getName(): String? {
        return this.name
    }

    fun setPosition(value: rs.lib.mp.solar.GeoPoint?) {
        assertThread()
        this.position = value
    }

    /**
     * Removes the "pws:" prefix if present.
     *
     * @param value station id with possible prefix
     */
    fun setId(value: String?) {
        assertThread()
        // Clearing first means a null value leaves the station without an id.
        this.id = null
        if (value == null) return
        val index = value.indexOf("pws:")
        this.id = value
        // Drops the first four characters when "pws:" occurs, e.g. "pws:123" becomes "123".
        if (index != -1) {
            this.id = value.substring(4)
        }
    }

    fun setName(value: String?) {
        assertThread()
        this.name = value
    }

    override fun toString(): String {
        return "id=" + id + ", name=" + name
    }

    fun loadJson(json: JsonObject?): Boolean {
        assertThread()
        // False for null input or a missing "id" (which is reported); fromJson turns false into
        // null.
        if (json == null) {
            return false
        }
        val id = JsonUtils.getAttributeOrNull(json, "id")
        if (id == null) {
            CrashReporter.setExtra("json", JsonUtils.stringify(json))
            CrashReporter.reportException(IllegalArgumentException("id is null"))
            return false
        }
        this.setId(id)
        // An absent "type" resets the type to "metar" rather than keeping the previous one.
        this.type = JsonUtils.getAttributeOrNull(json, "type") ?: "metar"
        val name = JsonUtils.getAttributeOrNull(json, "name")
        this.setName(if (name != null) Station.normalizeName(name) else null)
        val lat = JsonUtils.getFloat(json, "latitude")
        val lon = JsonUtils.getFloat(json, "longitude")
        // Position is replaced only when both coordinates are present; otherwise any previous
        // position stays.
        if (!lat.isNaN() && !lon.isNaN()) {
            this.setPosition(rs.lib.mp.solar.GeoPoint(lat, lon))
        }
        this.districtName = JsonUtils.getAttributeOrNull(json, "district")
        val dst = JsonUtils.getFloat(json, "distance")
        this.distance = dst
        return true
    }

    fun writeJson(json: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.setAttribute(json, "id", this.id)
        JsonUtils.setAttribute(json, "name", name)
        JsonUtils.setAttribute(json, "type", type)
        position?.let { localPosition ->
            JsonUtils.setAttribute(json, "latitude", "${localPosition.latitude}")
            JsonUtils.setAttribute(json, "longitude", "${localPosition.longitude}")
        }
        JsonUtils.setAttribute(json, "district", districtName)
        JsonUtils.setFloat(json, "distance", distance)
    }

    companion object {

        fun normalizeId(id: String): String {
            return Station.stripPrefix(id)
        }

        fun normalizeName(name: String): String {
            return Station.stripPrefix(name)
        }

        fun stripPrefix(name: String): String {
            var out = name
            // The check ignores case, and the two prefixes are stripped in turn, e.g. "pws_mid_x"
            // gives "mid_x" and then "x", while "mid_pws_x" keeps "pws_x".
            if (out.uppercase(Locale.ROOT).indexOf("PWS_") == 0) {
                out = out.substring(4)
            }
            if (out.uppercase(Locale.ROOT).indexOf("MID_") == 0) {
                out = out.substring(4)
            }
            return out
        }

        fun fromJson(json: JsonObject?): Station? {
            val station = Station()
            return if (!station.loadJson(json)) {
                null
            }
            else station
        }
    }
}
