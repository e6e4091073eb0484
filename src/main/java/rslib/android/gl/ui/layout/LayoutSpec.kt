package rslib.android.gl.ui.layout

import rs.lib.gl.ui.layout.HorizontalLayout

/**
 * The layout a [rslib.android.gl.ui.UiPanel] starts with: its children in one row, tops aligned.
 */
class LayoutSpec : HorizontalLayout()
