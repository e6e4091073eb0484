package scene.ui

import app.ui.button.AlphaSkin
import app.ui.button.ButtonWidget
import app.ui.button.UiControl
import lib.android.Device
import rs.lib.mp.display.Quad
import rs.lib.mp.font.FontSpec
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.gl.ui.UiSkin
import kotlin.math.roundToInt

/**
 * The app's GL UI skin: its font styles, sized by the UI manager's scale (larger on large
 * screens), and the look of its buttons.
 */
class AppSkin(uiManager: UiManager) : UiSkin(uiManager) {
    private val scale = uiManager.scale

    init {
        val large = Device.isLargeScreen || Device.isDesktop
        smallFontStyle = FontSpec(FONT_NAME, ((if (Device.isSmallScreen) 15 else 17) * scale).roundToInt())
        mediumFontStyle = FontSpec(FONT_NAME, ((if (large) 21 else 18) * scale).roundToInt())
        timeFontStyle = FontSpec(FONT_NAME, ((if (large) 40 else 32) * scale).roundToInt())
        temperatureFontStyle = FontSpec(FONT_NAME, ((if (large) 64 else 52) * scale).roundToInt())

        // Buttons get the plain skin (the live button too, by the class-wide entry); transparent
        // buttons draw no skin at all.
        addInitializer(InitButton(withSkin = true), ButtonWidget::class.java)
        addInitializer(InitButton(withSkin = false), ButtonWidget::class.java, "yo-transparent-button")
    }

    private fun defaultInitButton(button: ButtonWidget) {
        button.setPaddingTop(4 * scale)
        button.setPaddingBottom(4 * scale)
        button.setPaddingLeft(8 * scale)
        button.setPaddingRight(8 * scale)
        button.setGap(6 * scale)
        button.setMinWidth(42 * scale)
        button.setMinHeight(42 * scale)
        button.fontStyle = mediumFontStyle
        button.setAlphaKey("alpha")
        button.setColorKey("color")
    }

    private inner class InitButton(private val withSkin: Boolean) : ControlInitializer() {
        override fun init(control: UiControl) {
            val button = control as ButtonWidget
            defaultInitButton(button)
            if (withSkin) {
                // Each button gets its own skin, so colour and alpha changes on one leave the
                // others alone.
                val skin = AlphaSkin(Quad())
                skin.name = "skin"
                skin.setColor(0x4876a5)
                skin.setAlpha(0.8f)
                skin.setDisabledAlpha(0.4f)
                button.setDefaultSkin(skin)
            }
            // Callers set the text through getLabel() right after init().
            button.ensureLabel()
        }
    }

    companion object {
        private const val FONT_NAME = "sans-serif"
    }
}
