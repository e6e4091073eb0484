package rs.lib.mp.color

import kotlin.math.max

/**
 * Arithmetic on RGB (0xRRGGBB) and ARGB colour ints.
 */
class ColorUtil {
    companion object {
        /** [a] at ratio 0, [b] at ratio 1, per RGB channel. */
        @JvmStatic
        fun mix(a: Int, b: Int, ratio: Float): Int {
            val k = ratio.coerceIn(0f, 1f)
            return (mixChannel(a shr 16, b shr 16, k) shl 16) or
                (mixChannel(a shr 8, b shr 8, k) shl 8) or
                mixChannel(a, b, k)
        }

        /** [a] at ratio 0, [b] at ratio 1. */
        @JvmStatic
        fun mix(a: Int, ratio: Float, b: Int): Int = mix(a, b, ratio)

        @JvmStatic
        fun interpolate(a: Int, b: Int, ratio: Float): Int = mix(a, b, ratio)

        /** [a] weighted by [ratio] and [b] by the rest. */
        @JvmStatic
        fun blend(a: Int, b: Int, ratio: Float): Int = mix(b, a, ratio)

        /** Like [mix] but the alpha byte is mixed too. */
        @JvmStatic
        fun mixArgb(a: Int, b: Int, ratio: Float): Int {
            val k = ratio.coerceIn(0f, 1f)
            return (mixChannel(a ushr 24, b ushr 24, k) shl 24) or mix(a, b, k)
        }

        /** Each RGB channel times [factor], kept in 0..255. */
        @JvmStatic
        fun scale(color: Int, factor: Float): Int {
            fun ch(c: Int) = (Math.round((c and 255) * factor)).coerceIn(0, 255)
            return (ch(color shr 16) shl 16) or (ch(color shr 8) shl 8) or ch(color)
        }

        /** Channel products, e.g. white times any colour gives that colour. */
        @JvmStatic
        fun multiply(a: Int, b: Int): Int {
            fun ch(s: Int) = ((a shr s) and 255) * ((b shr s) and 255) / 255
            return (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
        }

        /** Relative luminance, 0..1. */
        @JvmStatic
        fun getLuminance(color: Int): Float =
            (0.299f * ((color shr 16) and 255) + 0.587f * ((color shr 8) and 255) + 0.114f * (color and 255)) / 255f

        /** The largest RGB channel, 0..1 (the HSV value). */
        @JvmStatic
        fun getBrightness(color: Int): Float =
            max((color shr 16) and 255, max((color shr 8) and 255, color and 255)) / 255f

        /** RGB of [color] with [alpha] (0..1) in the alpha byte. */
        @JvmStatic
        fun withAlpha(color: Int, alpha: Float): Int =
            (Math.round(alpha.coerceIn(0f, 1f) * 255) shl 24) or (color and 0xffffff)

        @JvmStatic
        fun applyAlpha(color: Int, alpha: Float): Int = withAlpha(color, alpha)

        @JvmStatic
        fun createColorTransform(): FloatArray = ColorTransformUtil.create()

        /** Writes the RGB channels of [color] as 0..1 floats into [target]. */
        @JvmStatic
        fun toRgb(target: FloatArray, color: Int): FloatArray {
            target[0] = ((color shr 16) and 255) / 255f
            target[1] = ((color shr 8) and 255) / 255f
            target[2] = (color and 255) / 255f
            return target
        }

        private fun mixChannel(a: Int, b: Int, k: Float): Int {
            val x = a and 255
            val y = b and 255
            return Math.round(x + (y - x) * k).coerceIn(0, 255)
        }
    }
}
