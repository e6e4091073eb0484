/*
 * Keeps one lazily built HUD label in step with the provider of the current weather. start()
 * subscribes update() to the current weather's onChange, requestLabel() builds the label into the
 * screen's HUD and fills it, and stop() unsubscribes and disposes the label. requestLabel()
 * returns null before start(), after stop(), or while the screen or its theme is missing, and
 * update() does nothing until a label exists.
 */
package yo.app.game

import app.core.render.text.TextLabel
import app.weather.WeatherManager
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.locale.ErrorStrings
import yo.app.App

/**
 * The "powered by" line under the HUD panels, naming the provider of the current weather. The
 * label lives in the HUD from the first request; it is hidden while the provider is unknown.
 */
class ParallaxPanelController(private val app: App) {
    private var label: TextLabel? = null
    private var started = false

    private val weatherListener = object : LibEventListener<LibEvent> {
        override fun onEvent(value: LibEvent) {
            update()
        }
    }

    fun start() {
        if (started) return
        started = true
        app.model.location.weather.current.onChange.add(weatherListener)
    }

    fun stop() {
        if (!started) return
        started = false
        app.model.location.weather.current.onChange.remove(weatherListener)
        label?.let {
            it.parent?.removeChild(it)
            it.dispose()
        }
        label = null
    }

    fun requestLabel(): TextLabel? {
        // No label is built while stopped, since no listener would then keep its text current.
        if (!started) return null
        var label = label
        if (label == null) {
            val screen = app.view.screen ?: return null
            val theme = screen.stage?.uiManager?.theme ?: return null
            label = TextLabel(theme.smallFontStyle)
            label.name = "powered-by"
            this.label = label
            screen.hud.addChild(label)
            // Fills the new label at once; otherwise it would stay empty until the next weather
            // change.
            update()
        }
        return label
    }

    private fun update() {
        val label = label ?: return
        val name = WeatherManager.getProviderName(app.model.location.weather.current.getProviderId())
        label.isVisible = name != null
        if (name != null) {
            label.setText(ErrorStrings.get("Powered by") + " " + name)
            label.stage?.uiManager?.let {
                label.setColor(it.getInt("color"))
                // The label shows at 70% of the theme alpha, so a theme alpha of 1.0 gives 0.7.
                label.setAlpha(it.getFloat("alpha") * 0.7f)
            }
        }
        app.view.screen?.invalidate()
    }
}
