/*
 * Places a UiContainer's visible children in rows and reports the content size. apply first splits
 * the children into rows, then measures each row to get the content size passed to finalSize, then
 * positions each child from the padding corner. The setters only store values, so a change shows
 * on the next apply.
 */
package app.core.ui.widget.layout

import app.core.ui.widget.UiContainer
import lib.base.ui.control.layout.Layout
import rs.lib.mp.display.DisplayObject
import kotlin.math.floor
import kotlin.math.max

/**
 * Places children left to right in rows: a new row starts after [setColumns] children, or, with
 * [wrap], when the next child would pass the container's explicit width. Children are [setSpacing]
 * apart and placed in their row by gravity: 1 top, 2 middle, 3 bottom. Layout type 2 centres
 * the children in their row like gravity 2.
 */
class ContainerLayout : Layout() {
    @JvmField
    var wrap = false
    private var spacing = 0f
    private var columns = Int.MAX_VALUE
    private var gravity = GRAVITY_TOP
    private var layoutType = TYPE_ROWS

    fun setSpacing(value: Float) {
        spacing = value
    }

    fun setColumns(value: Int) {
        columns = value
    }

    fun setGravity(value: Int) {
        gravity = value
    }

    fun setLayoutType(value: Int) {
        layoutType = value
    }

    override fun apply(container: UiContainer) {
        val children = visibleChildren(container)
        val padding = getPadding()
        // Width bounds a row only with wrap on and an explicit container width, less the padding
        // on both sides; otherwise Float.MAX_VALUE leaves the row to be broken by columns alone.
        val maxRowWidth = if (wrap && !container.explicitWidth.isNaN()) container.explicitWidth - 2 * padding else Float.MAX_VALUE
        val rows = ArrayList<ArrayList<DisplayObject>>()
        var row = ArrayList<DisplayObject>()
        var rowWidth = 0f
        for (child in children) {
            val w = widthOf(child)
            // The width test needs a non-empty row, so a child wider than the limit still takes a
            // row alone. Example: limit 90, spacing 10, widths 40, 40, 40 give row widths 40, then
            // 90 (not past 90), then 140, so the third child starts row two.
            val full = row.size >= columns || (row.isNotEmpty() && rowWidth + spacing + w > maxRowWidth)
            if (full) {
                rows.add(row)
                row = ArrayList()
                rowWidth = 0f
            }
            // Spacing is added only between children, never before the first in a row.
            rowWidth += (if (row.isEmpty()) 0f else spacing) + w
            row.add(child)
        }
        if (row.isNotEmpty()) rows.add(row)

        var contentWidth = 0f
        var contentHeight = 0f
        val rowHeights = ArrayList<Float>()
        // Each row's height is its tallest child; content width is the widest row, and content
        // height is the row heights plus spacing between rows.
        for (r in rows) {
            var w = 0f
            var h = 0f
            for (child in r) {
                if (w != 0f) w += spacing
                w += widthOf(child)
                h = max(h, heightOf(child))
            }
            rowHeights.add(h)
            contentWidth = max(contentWidth, w)
            contentHeight += (if (contentHeight == 0f) 0f else spacing) + h
        }
        finalSize(container, contentWidth, contentHeight)

        // Layout type 2 centres vertically whatever gravity is set.
        val centred = gravity == GRAVITY_CENTER || layoutType == TYPE_CENTERED
        var y = padding
        for ((i, r) in rows.withIndex()) {
            val rowHeight = rowHeights[i]
            var x = padding
            for (child in r) {
                val h = heightOf(child)
                child.x = floor(x)
                child.y = floor(
                    when {
                        // Example: row top 5, row height 30, child height 20: centred gives 10,
                        // bottom gives 15, top keeps 5; floor keeps whole pixels.
                        centred -> y + (rowHeight - h) / 2
                        gravity == GRAVITY_BOTTOM -> y + rowHeight - h
                        else -> y
                    }
                )
                x += widthOf(child) + spacing
            }
            y += rowHeight + spacing
        }
    }

    companion object {
        const val GRAVITY_TOP = 1
        const val GRAVITY_CENTER = 2
        const val GRAVITY_BOTTOM = 3
        const val TYPE_ROWS = 1
        const val TYPE_CENTERED = 2
    }
}
