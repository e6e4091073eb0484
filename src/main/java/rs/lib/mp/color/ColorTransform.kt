package rs.lib.mp.color

/**
 * Small colour-transform edits (see [ColorTransformUtil] for the layout).
 */
object ColorTransform {
    @JvmStatic
    fun create(): FloatArray = ColorTransformUtil.create()

    @JvmStatic
    fun setColor(ct: FloatArray, color: Int, alpha: Float): FloatArray = ColorTransformUtil.setColor(ct, color, alpha)

    @JvmStatic
    fun setAlpha(ct: FloatArray, alpha: Float): FloatArray {
        ct[3] = alpha
        return ct
    }

    /** Lays [color] over the identity by [amount]. */
    @JvmStatic
    fun applyTint(ct: FloatArray, color: Int, amount: Float): FloatArray =
        ColorTransformUtil.overlay(ColorTransformUtil.identity(ct), color, amount)
}
