package app.core.render.text

import app.ui.button.UiControl
import rs.lib.mp.font.FontSpec
import rslib.android.sprite.text.TextSprite
import kotlin.math.floor

/**
 * Text control: its size follows the text (measured at once when the text is set); with an
 * explicit width the text is placed in it by [alignment] (0 left, 1 centre, 2 right), and a
 * maximum width wraps the text between words.
 */
open class TextLabel(fontStyle: FontSpec) : UiControl() {
    @JvmField
    var alignment = TextSprite.ALIGN_CENTER

    val sprite = TextSprite(fontStyle)

    init {
        addChild(sprite)
        measure()
    }

    fun getText(): String = sprite.text

    fun setFiltering(filtering: Int) {
        sprite.filtering = filtering
    }

    fun getFontStyle(): FontSpec = sprite.fontStyle

    fun setFontStyle(fontStyle: FontSpec) {
        sprite.fontStyle = fontStyle
        measure()
        invalidate()
    }

    fun setText(text: String?) {
        if (sprite.text == (text ?: "")) return
        sprite.setText(text)
        measure()
        invalidate()
    }

    /**
     * Sizes the control to the text; an explicit width also bounds the lines.
     */
    private fun measure() {
        val wrapWidth = if (!explicitWidth.isNaN()) explicitWidth else myMaxWidth
        sprite.maxWidth = if (wrapWidth >= 2.1474836E9f) Float.NaN else wrapWidth
        sprite.alignment = alignment
        setSizeInternal(sprite.width, sprite.height, false)
    }

    override fun doLayout() {
        measure()
        sprite.x = when (alignment) {
            TextSprite.ALIGN_LEFT -> 0f
            TextSprite.ALIGN_RIGHT -> actualWidth - sprite.width
            else -> floor((actualWidth - sprite.width) / 2)
        }
        sprite.y = floor((actualHeight - sprite.height) / 2)
    }

    override fun toString(): String = "TextLabel(text=${sprite.text})"
}
