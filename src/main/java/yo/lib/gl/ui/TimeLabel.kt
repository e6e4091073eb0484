/*
 * Builds its text sprite from the stage theme in doInit and fills it at once. While the label is
 * on stage, a listener on the moment's onChange reruns update, and leaving the stage removes that
 * listener.
 */
package yo.lib.gl.ui

import app.ui.button.UiControl
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.time.Moment
import rs.lib.mp.time.TimeFormatter
import rslib.android.sprite.text.TextSprite

/**
 * The local time of a [Moment] in the theme's time font; it follows the moment's changes while
 * on stage.
 */
class TimeLabel(private val moment: Moment) : UiControl() {
    private var txt: TextSprite? = null

    private val onMomentChange = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent) {
            update()
        }
    }

    fun getTxt(): TextSprite? = txt

    override fun doInit() {
        val theme = checkNotNull(checkNotNull(stage).uiManager.theme)
        val t = TextSprite(theme.timeFontStyle)
        t.alignment = TextSprite.ALIGN_LEFT
        addChild(t)
        txt = t
        update()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        moment.onChange.add(onMomentChange)
        update()
    }

    override fun doStageRemoved() {
        moment.onChange.remove(onMomentChange)
        super.doStageRemoved()
    }

    /**
     * Does nothing until doInit has made the sprite. Each call sets the text and then sizes the
     * control to the text, so the size follows every change of the time.
     */
    private fun update() {
        val t = txt ?: return
        t.setText(TimeFormatter.getInstance().formatTime(moment.getLocalTime(), false, true))
        setSizeInternal(t.width, t.height, false)
    }
}
