/*
 * Three names for ColorTransformUtil.fill. They differ only in whether Java callers may leave out
 * alpha, which then defaults to 1.
 */
package rs.lib.mp.color

/**
 * Fills colour-transform vectors from a light colour and an ARGB cover (see [ColorTransformUtil]).
 */
object ColorTransformUtils {
    @JvmStatic
    @JvmOverloads
    fun tint(ct: FloatArray, lightColor: Int, coverArgb: Int, alpha: Float = 1f): FloatArray =
        ColorTransformUtil.fill(ct, lightColor, coverArgb, alpha)

    /**
     * This one has no default, so Java callers must pass alpha.
     */
    @JvmStatic
    fun fillTransform(ct: FloatArray, lightColor: Int, coverArgb: Int, alpha: Float): FloatArray =
        ColorTransformUtil.fill(ct, lightColor, coverArgb, alpha)

    @JvmStatic
    @JvmOverloads
    fun fillTransformDefault(ct: FloatArray, lightColor: Int, coverArgb: Int, alpha: Float = 1f): FloatArray =
        ColorTransformUtil.fill(ct, lightColor, coverArgb, alpha)
}
