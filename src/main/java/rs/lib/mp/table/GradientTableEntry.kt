package rs.lib.mp.table

import rs.lib.mp.color.gradient.GradientPoint

/**
 * A gradient (its stops) for the key [x].
 */
class GradientTableEntry(val x: Float, val gradient: ArrayList<GradientPoint>)
