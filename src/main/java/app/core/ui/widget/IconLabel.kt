package app.core.ui.widget

import app.core.render.text.TextLabel
import app.core.ui.widget.layout.ContainerLayout
import rs.lib.mp.display.TextureSprite

/**
 * An icon followed by a text, in one row of a [ContainerLayout].
 */
class IconLabel(val icon: TextureSprite, val txt: TextLabel) : UiContainer(ContainerLayout()) {

    init {
        addChild(icon)
        addChild(txt)
    }

    fun setText(text: String?) {
        txt.setText(text)
        invalidate()
    }

    /**
     * Space around the icon and the text.
     */
    fun setPadding(value: Float) {
        checkNotNull(layout).setPadding(value)
        invalidate()
    }
}
