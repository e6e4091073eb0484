package rs.lib.mp.gl.ui

/**
 * Theme that owns resources (textures) of the UI of one [UiManager]; released with [dispose].
 */
open class UiSkin(val uiManager: UiManager) : UiTheme() {
    open fun dispose() {
    }
}
