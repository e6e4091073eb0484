/*
 * Sets up a small UI theme whose button styling scales with the UI manager's scale. The
 * constructor first reads the scale, then registers InitButton for ButtonWidget, builds the two
 * font specs and cuts the round-rect texture from the UI atlas into skin textures. When a button
 * is set up, InitButton applies the shared padding and size defaults from defaultInitButton and
 * puts on a translucent nine-slice skin.
 */
package yo.lib.gl.ui.app

import app.core.textures.CoreView
import lib.android.Device
import app.timeline.NineSlice
import lib.core.gl.texture.SkinTextures
import app.ui.button.AlphaSkin
import app.ui.button.ButtonWidget
import app.ui.button.ControlTheme
import app.ui.button.UiControl
import rs.lib.mp.display.Rectangle
import rs.lib.mp.font.FontSpec
import rs.lib.mp.gl.ui.UiManager
import kotlin.math.roundToInt

class SimpleTheme(uiManager: UiManager) : ControlTheme() {

    companion object {
        private const val PRIMARY_FONT_NAME = "sans-serif"
    }

    private var scale = 1f
    private val roundRectSkinTextures: SkinTextures

    init {
        // Must be set before the font sizes below, since their getters read scale.
        scale = uiManager.scale

        this.addInitializer(InitButton(), ButtonWidget::class.java)

        smallFontStyle = FontSpec(PRIMARY_FONT_NAME, smallFontSize)
        mediumFontStyle = FontSpec(PRIMARY_FONT_NAME, mediumFontSize)
        val uiAtlas = CoreView.getInstance().uiAtlas ?: throw IllegalStateException("Required value was null.")
        // Throws if the UI atlas or its round-rect texture is missing.
        val texture = uiAtlas.findTexture("round-rect") ?: throw IllegalStateException("Required value was null.")
        // Split sizes for the nine-slice, given in unscaled pixels and multiplied by the UI scale.
        val splits = Rectangle(12 * scale, 12 * scale, 4 * scale, 5 * scale)
        this.roundRectSkinTextures = SkinTextures(texture, splits)
    }

    override fun doDispose() {
    }

    /**
     * Scaled defaults; at scale 2 a button gets 8 top and bottom, 16 left and right, a 12 gap and
     * a minimum of 84 by 84.
     */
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

    private inner class InitButton : ControlTheme.ControlInitializer() {
        override fun init(control: UiControl) {
            val button = control as ButtonWidget
            button.fontStyle = smallFontStyle
            defaultInitButton(button)
            val skin = NineSlice(roundRectSkinTextures)
            val alphaSkin = AlphaSkin(skin)
            alphaSkin.name = "skin"
            // The skin is drawn at 0.8 alpha when enabled and 0.4 when disabled.
            alphaSkin.setColor(0x4876a5)
            alphaSkin.setAlpha(0.8f)
            alphaSkin.setDisabledAlpha(0.4f)
            button.setDefaultSkin(alphaSkin)
        }
    }

    /**
     * Computed on each read. At scale 1.5 a small screen gets 23, since 22.5 rounds up, and other
     * screens get 26.
     */
    private val smallFontSize: Int
        get() = if (Device.isSmallScreen) (15 * scale).roundToInt() else (17 * scale).roundToInt()

    /**
     * At scale 1.5 large screens and desktop get 32; all other screens get 27.
     */
    private val mediumFontSize: Int
        get() = if (Device.isLargeScreen || Device.isDesktop) (21 * scale).roundToInt() else (18 * scale).roundToInt()
}
