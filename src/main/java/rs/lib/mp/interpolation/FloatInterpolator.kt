package rs.lib.mp.interpolation

/**
 * Piecewise-linear number over x; the points are sorted by x. Outside the points the end values
 * hold.
 */
open class FloatInterpolator(points: Array<InterpolationPoint>) {
    private val xs = FloatArray(points.size) { points[it].x }
    private val values = FloatArray(points.size) { (points[it].value as Number).toFloat() }

    fun get(x: Float): Float {
        val n = xs.size
        if (n == 0) throw IllegalStateException("no points")
        if (x <= xs[0]) return values[0]
        if (x >= xs[n - 1]) return values[n - 1]
        var i = 1
        while (xs[i] < x) i++
        val x0 = xs[i - 1]
        val x1 = xs[i]
        if (x1 == x0) return values[i]
        return values[i - 1] + (values[i] - values[i - 1]) * (x - x0) / (x1 - x0)
    }
}
