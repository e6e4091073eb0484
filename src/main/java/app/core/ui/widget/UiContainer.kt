package app.core.ui.widget

import app.ui.button.UiControl
import lib.base.ui.control.layout.Layout

/**
 * Control that places its children with a [Layout] and takes the size the layout gives.
 */
open class UiContainer @JvmOverloads constructor(layout: Layout? = null) : UiControl() {

    var layout: Layout? = layout
        set(value) {
            if (field === value) return
            field = value
            invalidate()
        }

    /** The explicit height, NaN when the height follows the content. */
    val fixedHeight: Float
        get() = explicitHeight

    override fun doLayout() {
        val layout = layout ?: return
        layout.apply(this)
        setSizeInternal(layout.width, layout.height, false)
    }
}
