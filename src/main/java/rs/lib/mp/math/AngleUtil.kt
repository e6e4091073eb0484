package rs.lib.mp.math

import kotlin.math.PI

/**
 * Angles in radians.
 */
object AngleUtil {
    private const val TWO_PI = (2 * PI).toFloat()

    /** [angle] wrapped into 0 until 2π. */
    @JvmStatic
    fun normalize(angle: Float): Float {
        val a = angle % TWO_PI
        return if (a < 0) a + TWO_PI else a
    }

    /**
     * True when [angle] lies on the arc going from [from] to [to], counterclockwise (decreasing
     * angles) when [ccw], clockwise otherwise; the ends count.
     */
    @JvmStatic
    fun isBetween(from: Float, to: Float, angle: Float, ccw: Boolean): Boolean {
        val span = if (ccw) normalize(from - to) else normalize(to - from)
        val offset = if (ccw) normalize(from - angle) else normalize(angle - from)
        return offset <= span
    }
}
