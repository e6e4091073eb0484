package rs.lib.mp.solar

/**
 * Fills [state] with the Sun and the Moon as seen from a place at the time set with [setTimeMs].
 */
class SunMoonCalculator {
    @JvmField
    val state = SunMoonState()

    private var timeMs = 0L

    /** GMT time in milliseconds. */
    fun setTimeMs(timeMs: Long) {
        this.timeMs = timeMs
    }

    fun update(point: GeoPoint) {
        SolarMath.sunPosition(timeMs, point, state.sun)
        SolarMath.moonPosition(timeMs, point, state.moon)
        state.moonPhase = SolarMath.moonPhase(timeMs)
    }
}
