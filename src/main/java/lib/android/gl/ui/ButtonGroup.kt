package lib.android.gl.ui

import app.core.ui.widget.UiContainer
import lib.base.ui.control.layout.Layout

/**
 * HUD buttons placed together by a [Layout].
 */
class ButtonGroup(layout: Layout) : UiContainer(layout)
