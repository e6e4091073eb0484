package yo.lib.gl.ui.weather

import rs.lib.mp.locale.ErrorStrings

/**
 * How the GL UI of a stage shows weather parameters: an absent parameter ("notProvided") hides
 * its line, other errors show as "title: error"; [highlightPwsParams] paints parameters measured
 * by personal weather stations.
 */
class WeatherUi {
    @JvmField
    var highlightPwsParams = false

    fun skip(error: String?): Boolean = error == NOT_PROVIDED

    fun formatErrorText(title: String, error: String): String = title + ": " + ErrorStrings.get(error)

    fun dispose() {
    }

    companion object {
        const val NOT_PROVIDED = "notProvided"
    }
}
