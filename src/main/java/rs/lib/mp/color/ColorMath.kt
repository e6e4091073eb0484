package rs.lib.mp.color

/**
 * Colour arithmetic on RGB ints and colour-transform vectors.
 */
object ColorMath {
    /** Flat [color] (see [ColorTransformUtil.setColor]). */
    @JvmStatic
    fun setColor(ct: FloatArray, color: Int): FloatArray = ColorTransformUtil.setColor(ct, color)

    /** [ct] followed by [light], in place. */
    @JvmStatic
    fun multiply(ct: FloatArray, light: FloatArray): FloatArray = ColorTransformUtil.multiply(ct, light)

    /** ARGB of [color] with [alpha] (0..1) in the alpha byte. */
    @JvmStatic
    fun blend(color: Int, alpha: Float): Int = ColorUtil.withAlpha(color, alpha)

    /** Luminance of [color], 0..1. */
    @JvmStatic
    fun saturate(color: Int): Float = ColorUtil.getLuminance(color)
}
