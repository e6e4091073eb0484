/*
 * Maps named sky events to the sine of their altitude angle in degrees, filling the table on the
 * first getAngle call only; an unknown eventId throws RuntimeException.
 */
package rs.lib.mp.solar

import kotlin.math.sin

object SolarAngles {
    private var angles = HashMap<String, Double>()
    private var loaded = false

    fun getAngle(eventId: String): Double {
        if (!loaded) {
            loadAngles()
            loaded = true
        }
        return angles[eventId] ?: throw RuntimeException("value is null, eventId=" + eventId)
    }

    private fun loadAngles() {
        val map = HashMap<String, Double>()
        map["sunRiseSet"] = -0.83333333333333337
        map["moonRiseSet"] = 0.13333333333333333

        map["civilianTwilight"] = -6.0
        map["nauticalTwilight"] = -12.0
        map["humanDark"] = 2.0
        map["astronomicalTwilight"] = -18.0
        for ((key, angle) in map) {
            // Stores the sine, not the degrees: for example, sunRiseSet's -0.8333 degrees becomes
            // about -0.01454.
            angles[key] = sin(SolarMath.degToRad(angle))
        }
    }
}
