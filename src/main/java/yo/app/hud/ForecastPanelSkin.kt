package yo.app.hud

import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Quad

/**
 * Backdrop of the forecast panel: a translucent band; with a round top its top edge is inset by
 * [cornerRadius] so the band reads as a tab under the header.
 */
class ForecastPanelSkin : DisplayObjectContainer() {
    private val band = Quad()
    private val top = Quad()
    private var roundTop = false
    private var skinWidth = 0f
    private var skinHeight = 0f
    var cornerRadius = 0f

    init {
        band.setColor(0)
        top.setColor(0)
        addChild(top)
        addChild(band)
    }

    fun isRoundTop(): Boolean = roundTop

    fun setRoundTop(value: Boolean) {
        if (roundTop == value) return
        roundTop = value
        update()
    }

    fun setSize(width: Float, height: Float) {
        skinWidth = width
        skinHeight = height
        update()
    }

    fun setBackgroundAlpha(alpha: Float) {
        band.alpha = alpha
        top.alpha = alpha
    }

    private fun update() {
        val r = if (roundTop) Math.min(cornerRadius, skinHeight / 2) else 0f
        top.isVisible = r > 0f
        top.x = r
        top.y = 0f
        top.setSize(Math.max(0f, skinWidth - 2 * r), r)
        band.x = 0f
        band.y = r
        band.setSize(skinWidth, Math.max(0f, skinHeight - r))
    }
}
