package rs.lib.mp.gl.ui

import rs.lib.mp.font.FontSpec

/**
 * Font styles of the GL user interface; a theme or skin sets them when it is built.
 */
open class UiTheme {
    lateinit var smallFontStyle: FontSpec
    lateinit var mediumFontStyle: FontSpec
    lateinit var timeFontStyle: FontSpec
    lateinit var temperatureFontStyle: FontSpec

    open fun dispose() {
    }
}
