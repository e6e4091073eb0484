/*
 * Converts between packed RGB ints and HslColor using the hexcone formulas. rgbToHsl ignores the
 * alpha byte and can fill a caller's HslColor instead of allocating one.
 */
package rs.lib.mp.color

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * RGB (0xRRGGBB) to HSL and back.
 */
object HslUtil {
    @JvmStatic
    @JvmOverloads
    fun rgbToHsl(color: Int, result: HslColor = HslColor()): HslColor {
        val r = ((color shr 16) and 255) / 255f
        val g = ((color shr 8) and 255) / 255f
        val b = (color and 255) / 255f
        val mx = max(r, max(g, b))
        val mn = min(r, min(g, b))
        // Lightness is the midpoint of the largest and smallest channel.
        val l = (mx + mn) / 2
        val d = mx - mn
        var h = 0f
        var s = 0f
        // Greys (d = 0) keep hue and saturation at 0.
        if (d != 0f) {
            // For pure red: mx 1, mn 0, l 0.5, d 1, so s = 1 / (1 - 0) = 1.
            s = d / (1 - abs(2 * l - 1))
            h = when (mx) {
                // The float % keeps the sign of a negative (g - b), which is why a negative hue is
                // lifted by 360 below.
                r -> 60 * (((g - b) / d) % 6)
                g -> 60 * ((b - r) / d + 2)
                else -> 60 * ((r - g) / d + 4)
            }
            if (h < 0) h += 360f
        }
        result.hue = h
        result.saturation = s
        result.lightness = l
        return result
    }

    @JvmStatic
    fun hslToRgb(hsl: HslColor): Int {
        val s = hsl.saturation.coerceIn(0f, 1f)
        val l = hsl.lightness.coerceIn(0f, 1f)
        val c = (1 - abs(2 * l - 1)) * s
        // Wraps any hue, even a negative one, into 0..360 before the sector split; for example -30
        // becomes 330, hp 5.5, which takes the else sector.
        val hp = (((hsl.hue % 360) + 360) % 360) / 60
        val x = c * (1 - abs(hp % 2 - 1))
        val (r1, g1, b1) = when (hp.toInt()) {
            0 -> Triple(c, x, 0f)
            1 -> Triple(x, c, 0f)
            2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c)
            4 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        // m lifts every channel so that the average of the largest and smallest channel equals the
        // lightness.
        val m = l - c / 2
        return (ch(r1 + m) shl 16) or (ch(g1 + m) shl 8) or ch(b1 + m)
    }

    internal fun ch(v: Float): Int = Math.round(v * 255).coerceIn(0, 255)
}
