/*
 * Lays out a container's visible children from left to right. apply first adds up their widths and
 * gaps and takes the tallest height, then hands that content size to finalSize(). Next it reads
 * the row height and places each child. Every position is floored to a whole pixel.
 */
package rs.lib.gl.ui.layout

import app.core.ui.widget.UiContainer
import lib.base.ui.control.layout.Layout
import kotlin.math.floor
import kotlin.math.max

/**
 * Places children in one row, [setGap] apart, each placed in the row's height by the vertical
 * align: 1 top, 2 middle, 3 bottom.
 */
open class HorizontalLayout : Layout() {
    private var gap = 0f
    private var verticalAlign = ALIGN_START

    fun setGap(value: Float) {
        gap = value
    }

    fun setVerticalAlign(value: Int) {
        verticalAlign = value
    }

    override fun apply(container: UiContainer) {
        val children = visibleChildren(container)
        var contentWidth = 0f
        var contentHeight = 0f
        for (child in children) {
            // A gap goes only between children, so n children add n-1 gaps; a zero-width first
            // child also drops the gap after it.
            if (contentWidth != 0f) contentWidth += gap
            contentWidth += widthOf(child)
            contentHeight = max(contentHeight, heightOf(child))
        }
        finalSize(container, contentWidth, contentHeight)
        val padding = getPadding()
        // The height is read after finalSize(). For example, with padding 5, height 40 and a child
        // 10 high, middle gives y = 5 + (30-10)/2 = 15 and bottom gives 25.
        val inner = height - 2 * padding
        var x = padding
        for (child in children) {
            val h = heightOf(child)
            child.x = floor(x)
            child.y = floor(
                padding + when (verticalAlign) {
                    ALIGN_CENTER -> (inner - h) / 2
                    ALIGN_END -> inner - h
                    else -> 0f
                }
            )
            x += widthOf(child) + gap
        }
    }

    companion object {
        const val ALIGN_START = 1
        const val ALIGN_CENTER = 2
        const val ALIGN_END = 3
    }
}
