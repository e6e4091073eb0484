package rs.lib.mp.color

import rs.lib.mp.display.DisplayObject

/**
 * Colour helpers for RGB ints and colour-transform vectors (see [ColorTransformUtil]).
 */
object ColorUtils {
    private val temp = ColorTransformUtil.create()

    @JvmStatic
    fun create(): FloatArray = ColorTransformUtil.create()

    @JvmStatic
    fun createColorVector(): FloatArray = ColorTransformUtil.create()

    @JvmStatic
    fun withAlpha(color: Int, alpha: Float): Int = ColorUtil.withAlpha(color, alpha)

    /** [color] with [coverColor] laid over it by [alpha]. */
    @JvmStatic
    fun withAlpha(color: Int, alpha: Float, coverColor: Int): Int = ColorUtil.mix(color, coverColor, alpha)

    @JvmStatic
    fun multiplyColor(a: Int, b: Int): Int = ColorUtil.multiply(a, b)

    /** [a] at ratio 0, [b] at ratio 1. */
    @JvmStatic
    fun mixColor(a: Int, ratio: Float, b: Int): Int = ColorUtil.mix(a, b, ratio)

    @JvmStatic
    fun interpolate(a: Int, b: Int, ratio: Float): Int = ColorUtil.mix(a, b, ratio)

    @JvmStatic
    fun convert(color: Int, hsl: HslColor): HslColor = HslUtil.rgbToHsl(color, hsl)

    /** Copies [source] into [result] with its alpha multiplier (and, when [offsets], its offsets) scaled by [alpha]. */
    @JvmStatic
    fun applyAlpha(source: FloatArray, alpha: Float, offsets: Boolean, result: FloatArray): FloatArray {
        ColorTransformUtil.copy(source, result)
        result[3] *= alpha
        if (offsets) {
            result[4] *= alpha; result[5] *= alpha; result[6] *= alpha; result[7] *= alpha
        }
        return result
    }

    /** Copies [source] into [target], scaling the alpha multiplier by [alpha]. */
    @JvmStatic
    @JvmOverloads
    fun assign(target: FloatArray, source: FloatArray, alpha: Float = 1f): FloatArray {
        ColorTransformUtil.copy(source, target)
        target[3] *= alpha
        return target
    }

    /** Tint by [color] followed by [ct]; the result is a shared scratch vector, copy it before reuse. */
    @JvmStatic
    fun applyColor(color: Int, ct: FloatArray): FloatArray =
        ColorTransformUtil.concat(ColorTransformUtil.setTint(temp, color), ct, temp)

    /** Writes [color] as 0..1 red, green, blue and [alpha] into [target]. */
    @JvmStatic
    fun toRgba(target: FloatArray, color: Int, alpha: Float): FloatArray {
        ColorUtil.toRgb(target, color)
        target[3] = alpha
        return target
    }

    /** Copies [ct] into the colour transform of [dob] and applies it. */
    @JvmStatic
    fun apply(dob: DisplayObject, ct: FloatArray) {
        ColorTransformUtil.copy(ct, dob.requestColorTransform())
        dob.applyColorTransform()
    }
}
