package rslib.android.gl.ui

import app.core.ui.widget.UiContainer
import lib.base.ui.control.layout.Layout

/**
 * A container of the GL UI that lays its children out with the layout it is made with.
 */
open class UiPanel(layout: Layout) : UiContainer(layout)
