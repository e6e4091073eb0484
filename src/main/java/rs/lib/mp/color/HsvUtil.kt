/*
 * Converts between packed RGB ints and HsvColor, ignoring alpha. The hue is computed as in
 * HslUtil; the value is the largest channel and the saturation is the channel spread divided by
 * it.
 */
package rs.lib.mp.color

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * RGB (0xRRGGBB) to HSV and back.
 */
object HsvUtil {
    @JvmStatic
    @JvmOverloads
    fun rgbToHsv(color: Int, result: HsvColor = HsvColor()): HsvColor {
        val r = ((color shr 16) and 255) / 255f
        val g = ((color shr 8) and 255) / 255f
        val b = (color and 255) / 255f
        val mx = max(r, max(g, b))
        val mn = min(r, min(g, b))
        val d = mx - mn
        var h = 0f
        if (d != 0f) {
            h = when (mx) {
                r -> 60 * (((g - b) / d) % 6)
                g -> 60 * ((b - r) / d + 2)
                else -> 60 * ((r - g) / d + 4)
            }
            if (h < 0) h += 360f
        }
        result.hue = h
        // Black (mx 0) gets saturation 0 instead of a division by zero.
        result.saturation = if (mx == 0f) 0f else d / mx
        result.value = mx
        return result
    }

    @JvmStatic
    fun hsvToRgb(hsv: HsvColor): Int {
        val v = hsv.value.coerceIn(0f, 1f)
        val c = v * hsv.saturation.coerceIn(0f, 1f)
        // A hue of 420 wraps to 60, so hp is 1.
        val hp = (((hsv.hue % 360) + 360) % 360) / 60
        val x = c * (1 - abs(hp % 2 - 1))
        val (r1, g1, b1) = when (hp.toInt()) {
            0 -> Triple(c, x, 0f)
            1 -> Triple(x, c, 0f)
            2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c)
            4 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        // m lifts the smallest channel. For example, hue 0, s 0.5, v 1 gives c 0.5, x 0, m 0.5, so
        // (1, 0.5, 0.5), which becomes 0xff8080.
        val m = v - c
        // Reuses HslUtil.ch, which rounds and clamps each channel to 0..255.
        return (HslUtil.ch(r1 + m) shl 16) or (HslUtil.ch(g1 + m) shl 8) or HslUtil.ch(b1 + m)
    }
}
