package rs.lib.mp.solar

import rs.lib.mp.time.Clock

/**
 * Times of the day when a body crosses the altitude of an event of [SolarAngles] ("sunRiseSet",
 * "civilianTwilight", "humanDark", "moonRiseSet", ...) at [point]. [dateGmt] is the GMT time of the
 * local day start and [timeOffset] the local time offset in hours. The times are local times in
 * milliseconds, 0 when the body does not cross that altitude on the day.
 */
class RiseSet(point: GeoPoint, dateGmt: Long, timeOffset: Float, val eventId: String) {
    private val sunrise: Long
    private val sunset: Long

    init {
        val sinAltitude = SolarAngles.getAngle(eventId)
        val offsetMs = (timeOffset * Clock.HOUR_MS).toLong()
        if (eventId == "moonRiseSet") {
            val t = SolarMath.moonCrossing(dateGmt, point, sinAltitude)
            sunrise = if (t[0] == 0L) 0L else t[0] + offsetMs
            sunset = if (t[1] == 0L) 0L else t[1] + offsetMs
        } else {
            // The local noon picks the day.
            val t = SolarMath.sunCrossing(dateGmt + 12 * Clock.HOUR_MS, point, sinAltitude)
            sunrise = if (t == null) 0L else t[0] + offsetMs
            sunset = if (t == null) 0L else t[1] + offsetMs
        }
    }

    fun getSunrise(): Long = sunrise

    fun getSunset(): Long = sunset

    override fun toString(): String = "$eventId: rise=$sunrise, set=$sunset"
}
