package rs.lib.mp.color.gradient

import rs.lib.mp.table.GradientTableEntry

/**
 * A table of gradients keyed by x (for example the sun elevation): [xVector] holds the keys and
 * [yVector] the gradient of each key, in the order given.
 */
open class GradientInterpolator(entries: Array<GradientTableEntry>) {
    val xVector: FloatArray = FloatArray(entries.size) { entries[it].x }
    val yVector: Array<Any> = Array(entries.size) { entries[it].gradient }
}
