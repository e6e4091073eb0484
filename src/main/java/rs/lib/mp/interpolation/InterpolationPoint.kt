package rs.lib.mp.interpolation

/**
 * A point of a piecewise-linear ramp: at [x] the ramp gives [value] (a number or a colour int).
 */
class InterpolationPoint(@JvmField val x: Float, @JvmField val value: Any) {
    override fun toString(): String = "x=$x, value=$value"
}
