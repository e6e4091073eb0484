package rs.lib.mp.gl.ui

import app.ui.button.ControlTheme

/**
 * Theme that owns resources (textures) of the UI of one [UiManager]; released with [dispose].
 * Controls take their looks from it through the [ControlTheme] initializers it registers.
 */
open class UiSkin(val uiManager: UiManager) : ControlTheme() {
    override fun doDispose() {
    }
}
