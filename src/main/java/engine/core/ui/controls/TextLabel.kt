package engine.core.ui.controls

import app.ui.button.UiControl
import engine.core.render.text.TextField
import engine.core.ui.controls.style.LabelStyle
import rs.lib.mp.display.TextureSprite
import kotlin.math.floor
import kotlin.math.max

/**
 * Inspector label: an icon, then a text field, [setSize] apart, lined up in the label's height
 * by the [LabelStyle]'s align.
 */
class TextLabel(val icon: TextureSprite?, val txt: TextField) : UiControl() {
    private val style = LabelStyle()
    private var gap = 0f

    init {
        icon?.let { addChild(it) }
        addChild(txt)
    }

    fun getStyle(): Any = style

    /**
     * The space between the icon and the text.
     */
    fun setSize(value: Float) {
        if (gap == value) return
        gap = value
        invalidate()
    }

    override fun doLayout() {
        val iconWidth = icon?.width ?: 0f
        val iconHeight = icon?.height ?: 0f
        val h = max(iconHeight, txt.height)
        val textX = if (icon == null) 0f else iconWidth + gap
        setSizeInternal(textX + txt.width, h, false)
        icon?.let {
            it.x = 0f
            it.y = place(iconHeight)
        }
        txt.x = textX
        txt.y = place(txt.height)
    }

    private fun place(h: Float): Float = floor(
        when (style.align) {
            LabelStyle.ALIGN_MIDDLE -> (actualHeight - h) / 2
            LabelStyle.ALIGN_BOTTOM -> actualHeight - h
            else -> 0f
        }
    )
}
