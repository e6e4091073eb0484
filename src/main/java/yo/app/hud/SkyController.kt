package yo.app.hud

import app.core.render.text.TextLabel
import app.ui.button.UiControl
import rs.lib.mp.time.Clock
import rs.lib.mp.time.TimeFormatter

/**
 * In view mode 2 with a moment that is not live, tells which day and time the sky shows. It reads
 * the moment of the screen it is placed in.
 */
class SkyController : UiControl() {
    private var label: TextLabel? = null

    init {
        name = "sky-controller"
    }

    override fun doLayout() {
        val uiManager = stage?.uiManager ?: return
        val theme = uiManager.theme ?: return
        val hud = parent as? Hud ?: return
        val moment = hud.screen.app.model.momentModel.moment
        val label = label ?: TextLabel(theme.smallFontStyle).also {
            label = it
            addChild(it)
        }
        val local = moment.getLocalTime()
        val date = Clock.getDayOfMonth(local).toString() + "." + (Clock.getMonth(local) + 1)
        label.setText(date + " " + TimeFormatter.getInstance().formatTime(local, false, false))
        label.setColor(uiManager.getInt("color"))
        label.setAlpha(uiManager.getFloat("alpha"))
        label.validate()
        setSizeInternal(label.width, label.height, false)
    }
}
