package rs.lib.mp.color.gradient

import rs.lib.mp.color.AlphaColor
import rs.lib.mp.color.ColorUtil

/**
 * Reads colours from gradients: lists of [GradientPoint] sorted by ratio.
 */
object GradientUtils {
    /**
     * Colour and alpha of [gradient] at [ratio], linear between the two stops around it and the end
     * stop's outside them; written into [result] (a new one when null). An empty gradient gives null.
     */
    @JvmStatic
    fun interpolate(gradient: List<GradientPoint>, ratio: Float, result: AlphaColor?): AlphaColor? {
        if (gradient.isEmpty()) return null
        val out = result ?: AlphaColor()
        val first = gradient[0]
        if (ratio <= first.ratio || gradient.size == 1) return set(out, first)
        val last = gradient[gradient.size - 1]
        if (ratio >= last.ratio) return set(out, last)
        var i = 1
        while (gradient[i].ratio < ratio) i++
        val a = gradient[i - 1]
        val b = gradient[i]
        val span = b.ratio - a.ratio
        val k = if (span == 0f) 1f else (ratio - a.ratio) / span
        out.color = ColorUtil.mix(a.color, b.color, k)
        out.alpha = a.alpha + (b.alpha - a.alpha) * k
        return out
    }

    @JvmStatic
    fun getAlphaColor(gradient: List<GradientPoint>, ratio: Float, result: AlphaColor?): AlphaColor? =
        interpolate(gradient, ratio, result)

    @JvmStatic
    fun findColor(gradient: List<GradientPoint>, ratio: Float, result: AlphaColor?): AlphaColor? =
        interpolate(gradient, ratio, result)

    private fun set(out: AlphaColor, p: GradientPoint): AlphaColor {
        out.color = p.color
        out.alpha = p.alpha
        return out
    }
}
