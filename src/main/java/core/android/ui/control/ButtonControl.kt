package core.android.ui.control

import app.ui.button.UiControl
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.TextureSprite
import rs.lib.mp.event.EventFlow
import rslib.android.sprite.text.TextSprite
import kotlin.math.floor
import kotlin.math.max

/**
 * Plain tappable control: an optional icon and a text side by side; taps reach the listeners of
 * [getOnMotion]. [buttonMode] marks it as a button for pointer feedback.
 */
class ButtonControl(private val icon: TextureSprite?, private val txt: TextSprite) : UiControl() {
    @JvmField
    var buttonMode = false

    init {
        icon?.let { addChild(it) }
        addChild(txt)
        setInteractive(true)
    }

    fun getOnMotion(): EventFlow<AbstractEvent> = onMotion

    fun getTxt(): TextSprite = txt

    fun setText(text: String?) {
        if (txt.text == (text ?: "")) return
        txt.setText(text)
        invalidate()
    }

    override fun doLayout() {
        val iconWidth = icon?.width ?: 0f
        val iconHeight = icon?.height ?: 0f
        val h = max(iconHeight, txt.height)
        icon?.let {
            it.x = 0f
            it.y = floor((h - iconHeight) / 2)
        }
        txt.x = iconWidth
        txt.y = floor((h - txt.height) / 2)
        setSizeInternal(iconWidth + txt.width, h, false)
    }
}
