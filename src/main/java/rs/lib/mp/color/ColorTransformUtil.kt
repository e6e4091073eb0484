package rs.lib.mp.color

/**
 * Helpers for colour transforms: float arrays of 8 entries, the red, green, blue and alpha
 * multipliers (0..3) followed by the red, green, blue and alpha offsets (4..7), every entry in 0..1.
 * A texel becomes `texel * multiplier + offset * texel.alpha`; the identity is 1,1,1,1,0,0,0,0.
 * A "cover" colour is an ARGB int whose alpha byte is how much the cover hides the texel.
 */
object ColorTransformUtil {
    const val SIZE = 8

    @JvmStatic
    fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    @JvmStatic
    fun createCompositeColorTransform(): FloatArray = create()

    @JvmStatic
    fun identity(ct: FloatArray): FloatArray {
        ct[0] = 1f; ct[1] = 1f; ct[2] = 1f; ct[3] = 1f
        ct[4] = 0f; ct[5] = 0f; ct[6] = 0f; ct[7] = 0f
        return ct
    }

    @JvmStatic
    fun copy(source: FloatArray, target: FloatArray): FloatArray {
        System.arraycopy(source, 0, target, 0, SIZE)
        return target
    }

    /** Flat colour: the texel keeps only its shape (alpha), painted with [color]. */
    @JvmStatic
    @JvmOverloads
    fun setColor(ct: FloatArray, color: Int, alpha: Float = 1f): FloatArray {
        ct[0] = 0f; ct[1] = 0f; ct[2] = 0f; ct[3] = alpha
        ct[4] = red(color); ct[5] = green(color); ct[6] = blue(color); ct[7] = 0f
        return ct
    }

    @JvmStatic
    fun set(ct: FloatArray, color: Int, alpha: Float): FloatArray = setColor(ct, color, alpha)

    /** Multiplier tint: each channel is scaled by the channel of [color]. */
    @JvmStatic
    @JvmOverloads
    fun setTint(ct: FloatArray, color: Int, alpha: Float = 1f): FloatArray {
        ct[0] = red(color); ct[1] = green(color); ct[2] = blue(color); ct[3] = alpha
        ct[4] = 0f; ct[5] = 0f; ct[6] = 0f; ct[7] = 0f
        return ct
    }

    /**
     * Lit colour under a cover: the texel is multiplied by [lightColor] and mixed with the RGB of
     * [coverArgb] by its alpha byte; [alpha] is the alpha multiplier.
     */
    @JvmStatic
    @JvmOverloads
    fun fill(ct: FloatArray, lightColor: Int, coverArgb: Int, alpha: Float = 1f): FloatArray {
        val a = ((coverArgb ushr 24) and 255) / 255f
        ct[0] = red(lightColor) * (1 - a)
        ct[1] = green(lightColor) * (1 - a)
        ct[2] = blue(lightColor) * (1 - a)
        ct[3] = alpha
        ct[4] = red(coverArgb) * a
        ct[5] = green(coverArgb) * a
        ct[6] = blue(coverArgb) * a
        ct[7] = 0f
        return ct
    }

    @JvmStatic
    fun build(ct: FloatArray, lightColor: Int, coverArgb: Int, alpha: Float): FloatArray =
        fill(ct, lightColor, coverArgb, alpha)

    /** Like [fill] with a grey light of [lightLevel] (0..1). */
    @JvmStatic
    @JvmOverloads
    fun applyLight(ct: FloatArray, lightLevel: Float, coverArgb: Int, alpha: Float = 1f): FloatArray {
        fill(ct, 0xffffff, coverArgb, alpha)
        ct[0] *= lightLevel; ct[1] *= lightLevel; ct[2] *= lightLevel
        return ct
    }

    /** Lays [color] over what [ct] gives, by [alpha]. */
    @JvmStatic
    fun overlay(ct: FloatArray, color: Int, alpha: Float): FloatArray {
        val k = 1 - alpha
        ct[0] *= k; ct[1] *= k; ct[2] *= k
        ct[4] = ct[4] * k + red(color) * alpha
        ct[5] = ct[5] * k + green(color) * alpha
        ct[6] = ct[6] * k + blue(color) * alpha
        return ct
    }

    /**
     * [first] applied, then [second]; written into [result] (which may be either argument).
     */
    @JvmStatic
    fun concat(first: FloatArray, second: FloatArray, result: FloatArray): FloatArray {
        val a = first[3] + first[7]
        for (i in 0..3) {
            val m = first[i] * second[i]
            val o = first[i + 4] * second[i] + second[i + 4] * a
            result[i] = m
            result[i + 4] = o
        }
        return result
    }

    @JvmStatic
    fun combineColorTransforms(first: FloatArray, second: FloatArray, result: FloatArray): FloatArray =
        concat(first, second, result)

    /** [ct] followed by [light], in place in [ct]. */
    @JvmStatic
    fun multiply(ct: FloatArray, light: FloatArray): FloatArray = concat(ct, light, ct)

    /** Multiplies the multipliers and offsets of [ct] by the RGB of [color]. */
    @JvmStatic
    fun multiplyByColor(ct: FloatArray, color: Int): FloatArray {
        val r = red(color); val g = green(color); val b = blue(color)
        ct[0] *= r; ct[1] *= g; ct[2] *= b
        ct[4] *= r; ct[5] *= g; ct[6] *= b
        return ct
    }

    internal fun red(color: Int): Float = ((color shr 16) and 255) / 255f
    internal fun green(color: Int): Float = ((color shr 8) and 255) / 255f
    internal fun blue(color: Int): Float = (color and 255) / 255f
}
