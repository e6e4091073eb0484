package rs.lib.mp

/**
 * Direction codes of walking and flying things: 2 (right) and 3 give +1, the others -1.
 */
object DirectionUtil {
    @JvmStatic
    fun sign(direction: Int): Int = if (direction == 2 || direction == 3) 1 else -1

    @JvmStatic
    fun toSign(direction: Int): Int = sign(direction)
}
