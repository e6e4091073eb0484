package rs.lib.mp.color.gradient

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.table.GradientTableEntry

/**
 * A table of gradients keyed by x (for example the sun elevation): [xVector] holds the keys and
 * [yVector] the gradient of each key, in the order given.
 */
open class GradientInterpolator(entries: Array<GradientTableEntry>) {
    val xVector: FloatArray = FloatArray(entries.size) { entries[it].x }
    val yVector: Array<Any> = Array(entries.size) { entries[it].gradient }

    /**
     * The gradient at [x]: a new list, linear between the two gradients whose keys enclose x (stop
     * by stop: colour, ratio and alpha of each stop move towards the other gradient's stop of the
     * same index, the shorter gradient repeating its last stop), a copy of the end gradient outside
     * the keys. The result has as many stops as the longer of the two, so a table whose gradients
     * have at most four stops (as the sky sheet draws) gives at most four.
     */
    fun getGradient(x: Float): ArrayList<GradientPoint> {
        val n = xVector.size
        if (n == 0) return ArrayList()
        if (x <= xVector[0] || n == 1) return copy(gradientAt(0))
        if (x >= xVector[n - 1]) return copy(gradientAt(n - 1))
        var i = 1
        while (xVector[i] < x) i++
        val span = xVector[i] - xVector[i - 1]
        val k = if (span == 0f) 1f else (x - xVector[i - 1]) / span
        val a = gradientAt(i - 1)
        val b = gradientAt(i)
        val size = Math.max(a.size, b.size)
        val result = ArrayList<GradientPoint>(size)
        for (j in 0 until size) {
            val pa = a[Math.min(j, a.size - 1)]
            val pb = b[Math.min(j, b.size - 1)]
            result.add(GradientPoint(ColorUtil.mix(pa.color, pb.color, k), pa.ratio + (pb.ratio - pa.ratio) * k, pa.alpha + (pb.alpha - pa.alpha) * k))
        }
        return result
    }

    @Suppress("UNCHECKED_CAST")
    private fun gradientAt(i: Int): List<GradientPoint> = yVector[i] as List<GradientPoint>

    private fun copy(gradient: List<GradientPoint>): ArrayList<GradientPoint> =
        gradient.mapTo(ArrayList(gradient.size)) { GradientPoint(it.color, it.ratio, it.alpha) }
}
