package lib.android.ui.widget

import app.core.ui.widget.UiContainer
import lib.base.ui.control.layout.Layout

/**
 * HUD container: a [UiContainer] placing its children with a [Layout].
 */
open class Container(layout: Layout) : UiContainer(layout)
