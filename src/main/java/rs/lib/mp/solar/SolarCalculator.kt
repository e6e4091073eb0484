package rs.lib.mp.solar

/**
 * Computes the Sun's position at a place for the time set with [setTime]. The returned position
 * is reused by the next call.
 */
class SolarCalculator {
    private var timeMs = 0L
    private val position = SunPosition()

    /** GMT time in milliseconds. */
    fun setTime(timeMs: Long) {
        this.timeMs = timeMs
    }

    fun compute(point: GeoPoint): SunPosition = SolarMath.sunPosition(timeMs, point, position)

    fun getPosition(point: GeoPoint): SunPosition = compute(point)

    fun getSunPosition(point: GeoPoint): SunPosition = compute(point)

    fun sunPosition(point: GeoPoint): SunPosition = compute(point)

    fun computeSunPosition(point: GeoPoint): SunPosition = compute(point)

    fun getSunInfo(point: GeoPoint): SunPosition = compute(point)
}
