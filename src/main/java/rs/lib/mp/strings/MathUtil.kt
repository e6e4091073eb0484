package rs.lib.mp.strings

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Number helpers: clamped linear maps, clamps, smoothing.
 */
object MathUtil {
    /**
     * Maps [value] from [inStart]..[inEnd] to [outStart]..[outEnd], clamped to the output range;
     * either range may run downwards. An empty input range gives [outStart].
     */
    @JvmStatic
    fun map(value: Float, inStart: Float, inEnd: Float, outStart: Float, outEnd: Float): Float {
        if (inEnd == inStart) return outStart
        var k = (value - inStart) / (inEnd - inStart)
        if (k < 0f) k = 0f else if (k > 1f) k = 1f
        return outStart + (outEnd - outStart) * k
    }

    @JvmStatic
    fun interpolate(value: Float, inStart: Float, inEnd: Float, outStart: Float, outEnd: Float): Float =
        map(value, inStart, inEnd, outStart, outEnd)

    @JvmStatic
    fun mapRange(value: Float, inStart: Float, inEnd: Float, outStart: Float, outEnd: Float): Float =
        map(value, inStart, inEnd, outStart, outEnd)

    @JvmStatic
    fun clampedMap(value: Float, inStart: Float, inEnd: Float, outStart: Float, outEnd: Float): Float =
        map(value, inStart, inEnd, outStart, outEnd)

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun isEqual(a: Float, b: Float): Boolean = a == b || abs(a - b) < 1e-5f

    @JvmStatic
    fun isEqual(a: Int, b: Int): Boolean = a == b

    /** [a] at [t] = 0, [b] at [t] = 1, not clamped. */
    @JvmStatic
    fun mix(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /** 0 at or below [edge0], 1 at or above [edge1], linear between. */
    @JvmStatic
    fun linearStep(x: Float, edge0: Float, edge1: Float): Float = map(x, edge0, edge1, 0f, 1f)

    /** Smoothstep of [t] in 0..1: 3t² - 2t³. */
    @JvmStatic
    fun smooth(t: Float): Float {
        val x = clamp(t, 0f, 1f)
        return x * x * (3 - 2 * x)
    }

    /** [value] wrapped into 0 until [size], e.g. wrap(-0.25, 1) = 0.75. */
    @JvmStatic
    fun wrap(value: Float, size: Float): Float = value - size * floor(value / size)

    /**
     * Length of the parabolic arc rising from 0 to [height] at the middle of [width] and back, from
     * its start to the horizontal distance [x].
     */
    @JvmStatic
    fun parabolaArcLength(x: Float, width: Float, height: Float): Float {
        val w = abs(width)
        if (w == 0f) return 2 * abs(height)
        val a = 4 * height / (w * w)
        val steps = 64
        val dx = x / steps
        var sum = 0.0
        for (i in 0 until steps) {
            val xm = (i + 0.5f) * dx
            val slope = a * (w - 2 * xm)
            sum += sqrt(1.0 + slope * slope) * abs(dx)
        }
        return sum.toFloat()
    }
}
