package rs.lib.mp.time

/**
 * Gives the current time as a [MutableTime].
 */
object TimeProvider {
    @JvmStatic
    fun getInstance(): MutableTime = MutableTime(Clock.now())
}
