package yo.app.view.hud

import rs.lib.mp.display.DisplayObjectContainer

/**
 * The HUD layer guides put their hints on, above the other HUD controls.
 */
class GuideLayer : DisplayObjectContainer() {
    init {
        name = "guide-layer"
    }
}
