package yo.app.hud

import app.ui.button.UiControl

/**
 * The header bar: the location button fills it from the left, the menu button sits at its right
 * end.
 */
class HeaderView(private val controller: HeaderController) : UiControl() {
    override fun doLayout() {
        val uiManager = stage?.uiManager ?: return
        val scale = uiManager.scale
        val w = width
        val h = height
        val layout = controller.getLayout()
        val menuButton = layout.menuButton
        var right = w
        if (menuButton.isVisible) {
            menuButton.setHeight(h)
            menuButton.validate()
            right = w - menuButton.width
            menuButton.x = right
            menuButton.y = 0f
        }
        val locationButton = controller.locationButton
        locationButton.x = controller.margin * scale
        locationButton.y = 0f
        locationButton.setSize(Math.max(0f, right - locationButton.x), h)
        locationButton.validate()
    }
}
