package yo.app.hud

import app.ui.button.UiControl
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.PointF
import rs.lib.mp.display.Quad
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.time.Clock
import yo.lib.mp.model.location.moment.MomentModel

/**
 * A bar over the 24 hours of the moment's day, with a cursor at the moment's local time. Touching
 * or dragging along the bar moves the moment to that time of the day.
 */
class TimeBar(private val momentModel: MomentModel) : UiControl() {
    private val track = Quad()
    val cursor = Cursor()

    private val motionListener = object : LibEventListener<AbstractEvent> {
        override fun onEvent(value: AbstractEvent) {
            if (value.isDown || value.isMove) {
                moveTo(value)
            }
        }
    }

    init {
        name = "time-bar"
        track.setColor(0)
        track.alpha = 0.2f
        addChild(track)
        addChild(cursor)
        onMotion.add(motionListener)
    }

    private fun moveTo(e: AbstractEvent) {
        val w = width
        if (w <= 0f) return
        val local = globalToLocal(PointF(e.globalX, e.globalY))
        val fraction = (local.x / w).coerceIn(0f, 1f)
        val moment = momentModel.moment
        val dayStart = Clock.startOfDay(moment.getLocalTime())
        // The last minute of the day is the furthest the bar goes.
        val time = dayStart + Math.min((fraction * Clock.DAY_MS).toLong(), Clock.DAY_MS - 60000L)
        moment.setLocalTime(time)
        moment.apply()
        invalidate()
    }

    override fun doLayout() {
        val uiManager = stage?.uiManager ?: return
        val scale = uiManager.scale
        val w = width
        val h = 32 * scale
        track.setSize(w, h)
        val moment = momentModel.moment
        val local = moment.getLocalTime()
        val fraction = (local - Clock.startOfDay(local)).toFloat() / Clock.DAY_MS
        val cursorWidth = 3 * scale
        cursor.setColor(uiManager.getInt("color"))
        cursor.setSize(cursorWidth, h)
        cursor.x = Math.floor((fraction * (w - cursorWidth)).toDouble()).toFloat()
        cursor.y = 0f
        setSizeInternal(w, h, false)
    }

    override fun doDispose() {
        onMotion.remove(motionListener)
        super.doDispose()
    }

    /**
     * The time cursor; its alpha follows a phase from 1 (shown) down to 0 (hidden).
     */
    class Cursor : Quad() {
        fun setAlphaPhase(phase: Float) {
            alpha = 1f - phase.coerceIn(0f, 1f)
        }
    }
}
