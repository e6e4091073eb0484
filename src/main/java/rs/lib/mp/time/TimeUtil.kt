package rs.lib.mp.time

/**
 * Local-time helpers over [Clock].
 */
object TimeUtil {
    /**
     * Local time now at a zone [timeZone] hours from GMT.
     */
    @JvmStatic
    fun now(timeZone: Float): Long = Clock.localNow(timeZone)

    /**
     * The GMT time of a local time at a zone [timeZone] hours from GMT.
     */
    @JvmStatic
    fun toMoment(localTime: Long, timeZone: Float): Long = Clock.localToGmt(localTime, timeZone)

    @JvmStatic
    fun daysBetween(a: Long, b: Long): Long = Clock.deltaDays(a, b)

    @JvmStatic
    fun getDayOfMonth(time: Long): Int = Clock.getDayOfMonth(time)

    @JvmStatic
    fun getDayOfWeek(time: Long): Int = Clock.getDayOfWeek(time)

    @JvmStatic
    fun getMonth(time: Long): Int = Clock.getMonth(time)
}
