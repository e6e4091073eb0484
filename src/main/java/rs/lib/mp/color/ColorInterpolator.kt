package rs.lib.mp.color

import rs.lib.mp.interpolation.InterpolationPoint

/**
 * Piecewise-linear RGB colour over x; the points' values are colour ints, sorted by x. Outside the
 * points the end colours hold.
 */
open class ColorInterpolator(points: Array<InterpolationPoint>) {
    private val xs = FloatArray(points.size) { points[it].x }
    private val colors = IntArray(points.size) { (points[it].value as Number).toInt() }

    fun get(x: Float): Int {
        val n = xs.size
        if (n == 0) throw IllegalStateException("no points")
        if (x <= xs[0]) return colors[0]
        if (x >= xs[n - 1]) return colors[n - 1]
        var i = 1
        while (xs[i] < x) i++
        val x0 = xs[i - 1]
        val x1 = xs[i]
        val k = if (x1 == x0) 1f else (x - x0) / (x1 - x0)
        return ColorUtil.mix(colors[i - 1], colors[i], k)
    }
}
