package scene.ui

import lib.android.Device
import rs.lib.mp.font.FontSpec
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.gl.ui.UiSkin
import kotlin.math.roundToInt

/**
 * The app's GL UI skin: its font styles, sized by the UI manager's scale (larger on large
 * screens).
 */
class AppSkin(uiManager: UiManager) : UiSkin(uiManager) {
    init {
        val scale = uiManager.scale
        val large = Device.isLargeScreen || Device.isDesktop
        smallFontStyle = FontSpec(FONT_NAME, ((if (Device.isSmallScreen) 15 else 17) * scale).roundToInt())
        mediumFontStyle = FontSpec(FONT_NAME, ((if (large) 21 else 18) * scale).roundToInt())
        timeFontStyle = FontSpec(FONT_NAME, ((if (large) 40 else 32) * scale).roundToInt())
        temperatureFontStyle = FontSpec(FONT_NAME, ((if (large) 64 else 52) * scale).roundToInt())
    }

    companion object {
        private const val FONT_NAME = "sans-serif"
    }
}
