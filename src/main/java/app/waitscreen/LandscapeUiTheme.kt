package app.waitscreen

import app.ui.button.ControlTheme
import rs.lib.mp.font.FontSpec
import rs.lib.mp.gl.ui.UiManager
import kotlin.math.roundToInt

/**
 * Theme of a stage that shows a landscape alone (no app HUD): the font styles its parts draw
 * text with, sized by the UI manager's scale.
 */
class LandscapeUiTheme(uiManager: UiManager) : ControlTheme() {
    init {
        val scale = uiManager.scale
        smallFontStyle = FontSpec(FONT_NAME, (16 * scale).roundToInt())
        mediumFontStyle = FontSpec(FONT_NAME, (18 * scale).roundToInt())
        timeFontStyle = FontSpec(FONT_NAME, (32 * scale).roundToInt())
        temperatureFontStyle = FontSpec(FONT_NAME, (52 * scale).roundToInt())
    }

    override fun doDispose() {
    }

    companion object {
        private const val FONT_NAME = "sans-serif"
    }
}
