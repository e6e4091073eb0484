package lib.base.ui.control.layout

import app.core.ui.widget.UiContainer
import app.timeline.DisplayUtil
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectUtil
import rs.lib.mp.display.PointF
import rs.lib.mp.display.Sized
import rslib.android.sprite.text.TextSprite

/**
 * Places the children of a [UiContainer]. [apply] lays the visible children out and leaves the
 * size the container takes in [width] and [height] (an explicit width or height of the
 * container wins over the content's).
 */
abstract class Layout {
    var width = 0f
        protected set
    var height = 0f
        protected set

    private var padding = 0f

    fun getPadding(): Float = padding

    fun setPadding(value: Float) {
        padding = value
    }

    abstract fun apply(container: UiContainer)

    protected fun visibleChildren(container: UiContainer): List<DisplayObject> {
        val list = ArrayList<DisplayObject>()
        for (child in container.children) {
            if (!child.isVisible) continue
            // Controls lay themselves out first, so their sizes are known.
            DisplayUtil.instance.validateDisplay(child)
            list.add(child)
        }
        return list
    }

    protected fun finalSize(container: UiContainer, contentWidth: Float, contentHeight: Float) {
        width = if (container.explicitWidth.isNaN()) contentWidth + 2 * padding else container.explicitWidth
        val explicitHeight = container.fixedHeight
        height = if (explicitHeight.isNaN()) contentHeight + 2 * padding else explicitHeight
    }

    companion object {
        /**
         * The width of a child in its parent's space.
         */
        @JvmStatic
        fun widthOf(dob: DisplayObject): Float = sizeOf(dob).x * dob.scaleX

        @JvmStatic
        fun heightOf(dob: DisplayObject): Float = sizeOf(dob).y * dob.scaleY

        private fun sizeOf(dob: DisplayObject): PointF {
            return when (dob) {
                is Sized -> PointF(dob.width, dob.height)
                is TextSprite -> PointF(dob.width, dob.height)
                else -> PointF().also { DisplayObjectUtil.computeOutPoint(dob, it) }
            }
        }
    }
}
