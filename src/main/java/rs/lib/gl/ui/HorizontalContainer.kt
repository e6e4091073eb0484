package rs.lib.gl.ui

import app.core.ui.widget.UiContainer
import lib.base.ui.control.layout.Layout

/**
 * Container of one row (a horizontal layout) that can size itself to its children.
 */
class HorizontalContainer(layout: Layout) : UiContainer(layout) {
    /**
     * With auto size on, explicit sizes are dropped so the size follows the children.
     */
    fun setAutoSize(value: Boolean) {
        if (value) setSize(Float.NaN, Float.NaN)
    }
}
