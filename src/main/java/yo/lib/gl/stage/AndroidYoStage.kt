package yo.lib.gl.stage

import android.view.KeyEvent
import app.core.textures.CoreView
import rs.lib.android.KeyEventArgs
import rs.lib.android.font.FontManager
import app.ui.button.ControlInvalidator
import app.ui.button.FocusManager as UiFocusManager
import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.display.Renderer
import rs.lib.mp.display.Stage
import rs.lib.mp.font.Observable
import rs.lib.mp.gl.ui.UiManager
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.gl.ui.weather.WeatherUi

class AndroidYoStage(renderer: Renderer) : CoreView(renderer) {

    /**
     * Built on first access; doDispose reads both lazy properties, so it creates any that were
     * never used before disposing them.
     */
    val weatherUi: WeatherUi by lazy {
        WeatherUi()
    }

    val weatherIconPicker: WeatherIconPicker by lazy {
        WeatherIconPicker()
    }

    /**
     * Requires the stage's renderer to be a GlStageRenderer; any other renderer makes this cast
     * throw.
     */
    override fun doCreateFontManager(): Observable = FontManager(this.renderer as GlStageRenderer)

    override fun doCreateUiManager(): UiManager = ControlInvalidator(this)

    override fun doDispose() {
        weatherUi.dispose()
        weatherIconPicker.dispose()
        // Own weather objects are disposed first, then the base class runs its own disposal.
        super.doDispose()
    }

    // Key listeners get the event first; if none consumes it, the focus manager handles it.
    fun onKeyEvent(event: KeyEvent, time: Long): Boolean {
        val e = KeyEventArgs(event, time)
        onKey.dispatch(e)
        if (e.consumed) return true
        // Unconsumed events are passed on, and the focus manager's result becomes the return
        // value.
        return (uiManager.focusManager as UiFocusManager).handleKeyEvent(e)
    }

    companion object {
        /**
         * Looks up the stage bound to the calling thread and casts it, throwing if that stage is
         * not an AndroidYoStage.
         */
        @JvmStatic
        val threadInstance: AndroidYoStage
            get() = Stage.getThreadInstance() as AndroidYoStage
    }
}
