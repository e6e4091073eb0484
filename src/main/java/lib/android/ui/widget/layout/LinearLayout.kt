package lib.android.ui.widget.layout

import rs.lib.gl.ui.layout.HorizontalLayout

/**
 * Row of children; the alignment places them in the row's height: 1 top, 2 middle, 3 bottom.
 */
class LinearLayout : HorizontalLayout() {
    fun setAlignment(value: Int) = setVerticalAlign(value)
}
