package lib.android.ui.widget

import app.core.ui.widget.UiContainer
import app.ui.button.UiControl
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectUtil

/**
 * Control that shows a [content] container over an optional [skin] (background) stretched to the
 * content's size; the panel takes the size of its content.
 */
open class Panel(val content: UiContainer) : UiControl() {
    var skin: DisplayObject? = null
        private set

    init {
        addChild(content)
    }

    fun setSkin(value: DisplayObject?) {
        if (skin === value) return
        skin?.let { removeChild(it) }
        skin = value
        if (value != null) addChildAt(value, 0)
        invalidate()
    }

    /**
     * A pressed look for panels that take taps; none here.
     */
    open fun setPressed(pressed: Boolean) {
    }

    override fun doLayout() {
        content.validate()
        setSizeInternal(content.width, content.height, false)
        DisplayObjectUtil.INSTANCE.setDobSize(skin, actualWidth, actualHeight)
    }
}
