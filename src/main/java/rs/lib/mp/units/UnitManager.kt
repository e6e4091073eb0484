package rs.lib.mp.units

import rs.lib.mp.locale.ErrorStrings
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The unit systems ("metric", "us", "uk", "custom"), the current one, and value formatting. Values
 * come in base units: degrees Celsius, metres per second, millibars (hPa) and metres.
 */
object UnitManager {
    private class UnitInfo(val symbol: String, val name: String, val factor: Double, val offset: Double, val decimals: Int)

    @JvmField
    val ASPECTS = arrayOf("temperature", "wind_speed", "pressure", "distance")

    private val registry: Map<String, Map<String, UnitInfo>> = linkedMapOf(
        "temperature" to linkedMapOf(
            "c" to UnitInfo("°C", "Celsius", 1.0, 0.0, 0),
            "f" to UnitInfo("°F", "Fahrenheit", 1.8, 32.0, 0)
        ),
        "wind_speed" to linkedMapOf(
            "mps" to UnitInfo("m/s", "Meters per second", 1.0, 0.0, 0),
            "kph" to UnitInfo("km/h", "Kilometers per hour", 3.6, 0.0, 0),
            "mph" to UnitInfo("mph", "Miles per hour", 2.2369363, 0.0, 0),
            "knots" to UnitInfo("kn", "Knots", 1.9438445, 0.0, 0)
        ),
        "pressure" to linkedMapOf(
            "mbar" to UnitInfo("mbar", "Millibars", 1.0, 0.0, 0),
            "hpa" to UnitInfo("hPa", "Hectopascals", 1.0, 0.0, 0),
            "mmhg" to UnitInfo("mmHg", "Millimeters of mercury", 0.75006158, 0.0, 0),
            "inhg" to UnitInfo("inHg", "Inches of mercury", 0.029529983, 0.0, 2)
        ),
        "distance" to linkedMapOf(
            "km" to UnitInfo("km", "Kilometers", 0.001, 0.0, 1),
            "mi" to UnitInfo("mi", "Miles", 0.00062137119, 0.0, 1)
        )
    )

    private val systems: Map<String, UnitSystem> = linkedMapOf(
        "metric" to UnitSystem("metric", mapOf("temperature" to "c", "wind_speed" to "mps", "pressure" to "mbar", "distance" to "km")),
        "us" to UnitSystem("us", mapOf("temperature" to "f", "wind_speed" to "mph", "pressure" to "inhg", "distance" to "mi")),
        "uk" to UnitSystem("uk", mapOf("temperature" to "c", "wind_speed" to "mph", "pressure" to "mbar", "distance" to "mi")),
        "custom" to UnitSystem("custom", mapOf("temperature" to "c", "wind_speed" to "mps", "pressure" to "mbar", "distance" to "km"))
    )

    private val aspectTitles = mapOf(
        "temperature" to "Temperature",
        "wind_speed" to "Wind speed",
        "pressure" to "Pressure",
        "distance" to "Distance",
        "pressureLevel" to "Pressure level"
    )

    @Volatile
    private var current: UnitSystem = systems.getValue(getDefaultId())

    @JvmStatic
    fun getInstance(): UnitManager = this

    /** "us" where the device country is the United States, "metric" elsewhere. */
    @JvmStatic
    fun getDefaultId(): String = if (Locale.getDefault().country == "US") "us" else "metric"

    @JvmStatic
    fun find(id: String?): UnitSystem? = systems[id]

    @JvmStatic
    fun getSystem(id: String): UnitSystem = systems[id] ?: throw IllegalArgumentException("unknown unit system, id=$id")

    @JvmStatic
    fun getSystem(): UnitSystem = current

    @JvmStatic
    fun getCurrentSystem(): UnitSystem = current

    @JvmStatic
    fun getCurrent(): UnitSystem = current

    @JvmStatic
    fun selectSystem(id: String) {
        current = getSystem(id)
    }

    @JvmStatic
    fun setCurrent(id: String) = selectSystem(id)

    /** The units of [aspectId], by id, in display order. */
    @JvmStatic
    fun getUnits(aspectId: String): Map<String, Any> = registry[aspectId] ?: emptyMap()

    /** The current system's unit for [aspectId]. */
    fun getUnit(aspectId: String): String? = current.getUnit(aspectId)

    /** The symbol of [unitId], e.g. "km/h"; the id itself when unknown. */
    @JvmStatic
    fun getSymbol(unitId: String?): String {
        for (units in registry.values) {
            val info = units[unitId]
            if (info != null) return info.symbol
        }
        return unitId ?: ""
    }

    /** The localized name of [unitId], e.g. "Kilometers per hour". */
    @JvmStatic
    fun getName(unitId: String): String {
        for (units in registry.values) {
            val info = units[unitId]
            if (info != null) return ErrorStrings.get(info.name)
        }
        return unitId
    }

    /** The English title of [aspectId], a key for [ErrorStrings]. */
    @JvmStatic
    fun getTitle(aspectId: String): String = aspectTitles[aspectId] ?: aspectId

    /** [value] of [aspectId], given in the base unit, converted to the current unit. */
    @JvmStatic
    fun convert(aspectId: String, value: Float): Float {
        val info = registry[aspectId]?.get(current.getUnit(aspectId)) ?: return value
        return (value * info.factor + info.offset).toFloat()
    }

    /**
     * [value] of [aspectId], given in the base unit, in the current unit and rounded, followed by
     * the unit symbol when [withUnit]. NaN gives "?".
     */
    @JvmStatic
    fun formatValue(aspectId: String, value: Float, withUnit: Boolean): String {
        val unitId = current.getUnit(aspectId)
        val info = registry[aspectId]?.get(unitId)
        val text = if (value.isNaN()) {
            "?"
        } else if (info == null) {
            value.roundToInt().toString()
        } else {
            val v = value * info.factor + info.offset
            if (info.decimals == 0) {
                val r = Math.round(v)
                (if (r == 0L) 0L else r).toString()
            } else if (aspectId == "distance" && abs(v) >= 10) {
                Math.round(v).toString()
            } else {
                String.format(Locale.US, "%." + info.decimals + "f", v)
            }
        }
        if (!withUnit || info == null) return text
        return if (aspectId == "temperature") text + info.symbol else text + " " + info.symbol
    }

    @JvmStatic
    fun format(aspectId: String, value: Float, withUnit: Boolean): String = formatValue(aspectId, value, withUnit)
}
