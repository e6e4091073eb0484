package lib.android.ui.widget.layout

import rs.lib.gl.ui.layout.VerticalLayout

/**
 * Column of children; the alignment places them across the column: 4 left, 5 centre, 6 right.
 */
class BoxLayout : VerticalLayout() {
    fun setAlignment(value: Int) = setHorizontalAlign(value)
}
