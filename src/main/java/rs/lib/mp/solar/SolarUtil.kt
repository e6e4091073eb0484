package rs.lib.mp.solar

/**
 * Sun position helpers.
 */
object SolarUtil {
    /** True before the local solar noon, while the Sun is in the eastern half of the sky. */
    @JvmStatic
    fun isRising(position: SunPosition): Boolean = position.azimuth < 180
}
