package rs.lib.mp.units

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A unit system: the unit chosen for each aspect ("temperature", "wind_speed", "pressure",
 * "distance") and the pressure level ("sea" or "location"). [setUnit] and [setPressureLevel]
 * take effect on [apply].
 */
class UnitSystem(val id: String, units: Map<String, String>, pressureLevel: String = "sea") {
    private val units = LinkedHashMap(units)
    private val pending = LinkedHashMap(units)
    private var pressureLevel = pressureLevel
    private var pendingPressureLevel = pressureLevel

    fun getUnit(aspectId: String): String? = units[aspectId]

    fun setUnit(aspectId: String, unitId: String) {
        pending[aspectId] = unitId
    }

    fun getPressureLevel(): String = pressureLevel

    fun setPressureLevel(level: String) {
        pendingPressureLevel = level
    }

    fun apply() {
        units.clear()
        units.putAll(pending)
        pressureLevel = pendingPressureLevel
    }

    /** Reads the units of the known aspects and the pressure level from [json]. */
    fun readFrom(json: JsonObject) {
        for (aspect in UnitManager.ASPECTS) {
            val unit = (json[aspect] as? JsonPrimitive)?.content ?: continue
            if (UnitManager.getUnits(aspect).containsKey(unit)) pending[aspect] = unit
        }
        val level = (json["pressureLevel"] as? JsonPrimitive)?.content
        if (level != null) pendingPressureLevel = level
    }

    fun writeTo(map: MutableMap<String, JsonElement>) {
        for ((aspect, unit) in units) map[aspect] = JsonPrimitive(unit)
        map["pressureLevel"] = JsonPrimitive(pressureLevel)
    }

    override fun toString(): String = "$id: $units, pressureLevel=$pressureLevel"

    companion object {
        /** Makes the system [id] the current one. */
        @JvmStatic
        fun set(id: String) {
            UnitManager.selectSystem(id)
        }
    }
}
