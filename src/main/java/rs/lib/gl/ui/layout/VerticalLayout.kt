/*
 * Lays out a container's visible children from top to bottom. apply first adds up their heights
 * and gaps and takes the widest width, then hands that content size to finalSize(). Next it reads
 * the column width and places each child. Every position is floored to a whole pixel.
 */
package rs.lib.gl.ui.layout

import app.core.ui.widget.UiContainer
import lib.base.ui.control.layout.Layout
import kotlin.math.floor
import kotlin.math.max

/**
 * Places children in one column, [setGap] apart, each placed in the column's width by the
 * horizontal align: 4 left, 5 centre, 6 right.
 */
open class VerticalLayout : Layout() {
    private var gap = 0f
    private var horizontalAlign = ALIGN_START

    fun setGap(value: Float) {
        gap = value
    }

    fun setHorizontalAlign(value: Int) {
        horizontalAlign = value
    }

    override fun apply(container: UiContainer) {
        val children = visibleChildren(container)
        var contentWidth = 0f
        var contentHeight = 0f
        for (child in children) {
            // A gap goes only between children, so n children add n-1 gaps; a zero-height first
            // child also drops the gap after it.
            if (contentHeight != 0f) contentHeight += gap
            contentHeight += heightOf(child)
            contentWidth = max(contentWidth, widthOf(child))
        }
        finalSize(container, contentWidth, contentHeight)
        val padding = getPadding()
        // The width is read after finalSize(). For example, with padding 5, width 40 and a child
        // 10 wide, centre gives x = 5 + (30-10)/2 = 15 and right gives 25.
        val inner = width - 2 * padding
        var y = padding
        for (child in children) {
            val w = widthOf(child)
            child.y = floor(y)
            child.x = floor(
                padding + when (horizontalAlign) {
                    ALIGN_CENTER -> (inner - w) / 2
                    ALIGN_END -> inner - w
                    else -> 0f
                }
            )
            y += heightOf(child) + gap
        }
    }

    companion object {
        const val ALIGN_START = 4
        const val ALIGN_CENTER = 5
        const val ALIGN_END = 6
    }
}
