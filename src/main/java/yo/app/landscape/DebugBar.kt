/*
 * Shows the location id, the id of the screen's current landscape and the moment's GMT time as one
 * small label. start() hooks a one-second timer whose ticks only invalidate the bar, so doLayout
 * rebuilds the text on the next pass. doDispose stops the timer and unhooks the listener.
 */
package yo.app.landscape

import app.core.render.text.TextLabel
import app.ui.button.UiControl
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.time.Timer
import yo.app.App

/**
 * The debug bar at the bottom of the landscape screen: the location and landscape shown, and the
 * moment's time, refreshed every second once started.
 */
class DebugBar(private val app: App) : UiControl() {
    private var label: TextLabel? = null
    private val timer = Timer(1000L)

    private val tickListener = object : LibEventListener<LibEvent> {
        override fun onEvent(value: LibEvent) {
            invalidate()
        }
    }

    init {
        name = "debug-bar"
    }

    fun start() {
        // This guard stops repeated start calls from adding the tick listener twice.
        if (timer.isRunning) return
        timer.onTick.add(tickListener)
        timer.start()
        invalidate()
    }

    override fun doLayout() {
        val uiManager = stage?.uiManager ?: return
        val theme = uiManager.theme ?: return
        // The label is made on the first layout that has a theme, then reused.
        val label = label ?: TextLabel(theme.smallFontStyle).also {
            label = it
            addChild(it)
        }
        val model = app.model
        val location = model.location
        val landscapeId = app.view.screen?.getLandscape()?.info?.id
        val moment = model.momentModel.moment
        label.setText("location ${location.getLocationId()}, landscape $landscapeId, gmt ${moment.getTime()}")
        label.setColor(uiManager.getInt("color"))
        label.validate()
        setSizeInternal(label.width, label.height, false)
    }

    override fun doDispose() {
        timer.stop()
        timer.onTick.remove(tickListener)
        super.doDispose()
    }
}
