package yo.lib.debug

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.time.Clock

/**
 * Moves canned weather (the store-shot presets' weather assets) to the present, so the app takes
 * it for fresh data: current weather as downloaded at a given time, forecast intervals shifted by
 * whole days so the first one starts today in the location's time zone.
 */
object DebugWeatherUtil {

    /** A copy of [json] with "downloadTime" set to [now]. */
    @JvmStatic
    fun adjustCurrentDomStartTime(json: JsonObject, now: Long): JsonObject {
        val map = LinkedHashMap<String, JsonElement>(json)
        map["downloadTime"] = JsonPrimitive(Clock.formatTime(now))
        return JsonObject(map)
    }

    /**
     * A copy of [json] whose "intervals" start and finish times are moved by whole days, so the
     * first interval falls on today's local date ([timeZone]: hours from GMT); also "downloadTime"
     * is set to now.
     */
    @JvmStatic
    fun adjustForecastDomStartTime(json: JsonObject, timeZone: Float): JsonObject {
        val intervals = json["intervals"] as? JsonObject ?: return adjustCurrentDomStartTime(json, Clock.now())
        val list = intervals["interval"] as? JsonArray ?: return adjustCurrentDomStartTime(json, Clock.now())
        val first = (list.firstOrNull() as? JsonObject)?.get("start")?.jsonPrimitive?.contentOrNull
            ?: return adjustCurrentDomStartTime(json, Clock.now())
        val firstLocal = Clock.gmtToLocal(Clock.parseTime(first), timeZone)
        val shift = Clock.deltaDays(Clock.localNow(timeZone), firstLocal) * Clock.DAY_MS

        fun moved(o: JsonObject): JsonObject {
            val m = LinkedHashMap<String, JsonElement>(o)
            for (key in listOf("start", "finish")) {
                val text = (o[key] as? JsonPrimitive)?.contentOrNull ?: continue
                m[key] = JsonPrimitive(Clock.formatTime(Clock.parseTime(text) + shift))
            }
            return JsonObject(m)
        }

        val newList = JsonArray(list.map { if (it is JsonObject) moved(it) else it })
        val newIntervals = LinkedHashMap<String, JsonElement>(moved(intervals))
        newIntervals["interval"] = newList
        val map = LinkedHashMap<String, JsonElement>(json)
        map["intervals"] = JsonObject(newIntervals)
        return adjustCurrentDomStartTime(JsonObject(map), Clock.now())
    }
}
