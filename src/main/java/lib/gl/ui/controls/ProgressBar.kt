package lib.gl.ui.controls

import app.ui.button.UiControl
import rs.lib.mp.display.Quad
import kotlin.math.max
import kotlin.math.min

/**
 * Horizontal progress bar: a background quad over the whole control and a fill quad whose width
 * is the share of the progress between the minimum and maximum values (0..100 by default).
 */
class ProgressBar : UiControl() {
    private val background = Quad()
    private val fill = Quad()
    private var minValue = 0f
    private var maxValue = 100f
    private var progress = 0f

    init {
        addChild(background)
        addChild(fill)
        background.alpha = 0.3f
    }

    fun getProgress(): Float = progress

    fun setProgress(value: Float) {
        if (progress == value) return
        progress = value
        invalidate()
    }

    fun setMinValue(value: Float) {
        minValue = value
        invalidate()
    }

    fun setMaxValue(value: Float) {
        maxValue = value
        invalidate()
    }

    /**
     * The fill colour, 0xRRGGBB.
     */
    override fun setColor(color: Int) = setForegroundColor(color)

    fun setForegroundColor(color: Int) {
        fill.setColor(color)
    }

    fun setBackgroundColor(color: Int) {
        background.setColor(color)
    }

    fun setFillAlpha(value: Float) {
        fill.alpha = value
    }

    fun setBackgroundAlpha(value: Float) {
        background.alpha = value
    }

    override fun doLayout() {
        background.setSize(actualWidth, actualHeight)
        val range = maxValue - minValue
        val ratio = if (range <= 0f) 0f else min(1f, max(0f, (progress - minValue) / range))
        fill.setSize(actualWidth * ratio, actualHeight)
        fill.isVisible = ratio > 0f
    }
}
