package yo.app.hud

import rs.lib.mp.layout.box.Box
import yo.app.view.hud.GuideLayer

/**
 * The HUD layer of a landscape screen. The screen adds the header, panels, inspector and side
 * buttons to it and lays them out; the HUD keeps the state they share.
 */
class Hud(val screen: LandscapeScreen) : Box() {
    val swipeController = HudSwipeController(this)

    var isCompact = false
        private set

    /**
     * Top edge of the inspector, in screen pixels, as last laid out.
     */
    var inspectorTop = 0
        private set

    /**
     * A change relayouts the screen.
     */
    fun setCompact(value: Boolean) {
        if (isCompact == value) {
            return
        }
        isCompact = value
        screen.invalidate()
    }

    fun setInspectorTop(value: Int) {
        inspectorTop = value
    }

    private var guideLayer: GuideLayer? = null

    /**
     * The layer for guide hints, created on first use above the other HUD children.
     */
    fun getGuideLayer(): GuideLayer {
        var layer = guideLayer
        if (layer == null) {
            layer = GuideLayer()
            addChild(layer)
            guideLayer = layer
        }
        return layer
    }

    fun isShown(): Boolean = isVisible

    fun show() {
        if (isVisible) {
            return
        }
        isVisible = true
        screen.invalidate()
    }

    override fun doBeforeChildrenDispose() {
        swipeController.setEnabled(false)
        super.doBeforeChildrenDispose()
    }
}
