package rs.lib.mp.color

/**
 * ARGB colour helpers.
 */
object Color {
    /** [a] at ratio 0, [b] at ratio 1, alpha byte included. */
    @JvmStatic
    fun mix(a: Int, b: Int, ratio: Float): Int = ColorUtil.mixArgb(a, b, ratio)

    /** RGB of [color] with the alpha byte of [alphaSource]. */
    @JvmStatic
    fun setAlpha(color: Int, alphaSource: Int): Int = (alphaSource and -0x1000000) or (color and 0xffffff)

    /** [color] as lit by a light of [lightIntensity] (0 dark .. 1 full light). */
    @JvmStatic
    fun computeSkyColor(color: Int, lightIntensity: Float): Int = ColorUtil.scale(color, lightIntensity)
}
