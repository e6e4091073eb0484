/*
 * Clips a target display object to this box's bounds and draws it through the stage renderer from
 * an inner proxy node, then lays a full-size coloured quad over it. While the target renders, the
 * proxy puts its own world transform and clip rect on the renderer, so the batch renderer composes
 * them onto every quad and sprite of the target.
 */
package sprite.render

import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.GlDisplayObject
import rs.lib.mp.display.Quad
import rs.lib.mp.layout.box.Box

class ClipContainer : Box() {
    companion object {
    }

    private var target: DisplayObject? = null
    private var offsetY = 0f
    private val childNode: RenderProxy
    private val colorQuad: Quad

    init {
        setClipToBounds(true)

        childNode = RenderProxy()
        childNode.setScaleY(-0.5f)
        addChild(childNode)

        colorQuad = Quad()
        addChild(colorQuad)
        colorQuad.setVertexColor(0, 0, 0.4f)
        colorQuad.setVertexColor(1, 0, 0.4f)
        colorQuad.setVertexColor(2, 0, 1f)
        colorQuad.setVertexColor(3, 0, 1f)
    }

    fun setOffsetY(offset: Float) {
        if (offsetY == offset) return

        offsetY = offset
        // The proxy's scale is -0.5, so an offset of 100 puts it at y = 50.
        childNode.setY(-offset * childNode.getScaleY());
    }

    fun setTarget(value: DisplayObject?) {
        target = value
    }

    override fun doLayout() {
        colorQuad.setWidth(getWidth())
        colorQuad.setHeight(getHeight())
    }

    private inner class RenderProxy : GlDisplayObject() {
        override fun doInit() {}

        override fun doRender(transform: FloatArray) {
            // Both overrides are cleared afterwards so later objects in the frame keep their own
            // transforms and clips.
            val renderer = (getStage()!!.getRenderer() as GlStageRenderer)
            renderer.buffer = getWorldTransform()
            renderer.clipRect = getWorldClipRect()

            val target = target
            if (target != null) {
                renderer.render(target)
            }

            // reset
            renderer.buffer = null
            renderer.clipRect = null
        }
    }
}
