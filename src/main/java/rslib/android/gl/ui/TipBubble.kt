/*
 * A tip control whose state moves one way: STATE_NEW, then STATE_SHOWN on show, then a single end
 * state set by finish. show arms a tap listener and, for a positive duration, a timer. finish
 * tears both down, detaches the control and dispatches onFinish. Text and font feed a TextLabel,
 * and doLayout sizes the control to that label and places it over the target.
 */
package rslib.android.gl.ui

import app.core.render.text.TextLabel
import app.ui.button.UiControl
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.Rectangle
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.font.FontSpec
import rs.lib.mp.time.Timer
import kotlin.math.floor

/**
 * A tip shown next to a target rectangle (in its parent's coordinates): with
 * [PLACEMENT_DEFAULT] it is centred above the target, [setMargin] away from it. It lasts
 * [setDuration] ms. A tap closes it ([STATE_CLOSED]); when its time runs out it ends with
 * [STATE_EXPIRED], and [hide] ends it with [STATE_HIDDEN]. Either way it leaves its parent and
 * [onFinish] fires once.
 */
class TipBubble : UiControl() {
    @JvmField
    val onFinish = EventFlow<LibEvent>()

    @JvmField
    var state = STATE_NEW

    private var placement = PLACEMENT_DEFAULT
    private var margin = 0f
    private var text: String? = null
    private var durationMs = 0L
    private var fontStyle: FontSpec? = null
    private var label: TextLabel? = null
    private var target: Rectangle? = null
    private var timer: Timer? = null

    private val tapListener = object : LibEventListener<AbstractEvent> {
        override fun onEvent(value: AbstractEvent) {
            // Only the up phase of a touch closes the tip, so it stays open while the finger is
            // still down.
            if (value.isUp) finish(STATE_CLOSED)
        }
    }

    private val tickListener = object : LibEventListener<LibEvent> {
        override fun onEvent(value: LibEvent) {
            // The first tick expires the tip, and stopTimer then drops this listener, so later
            // ticks do nothing.
            finish(STATE_EXPIRED)
        }
    }

    fun setPlacement(value: Int) {
        placement = value
        invalidate()
    }

    fun setMargin(value: Int) {
        margin = value.toFloat()
        invalidate()
    }

    fun setText(value: String?) {
        text = value
        label?.setText(value)
        invalidate()
    }

    fun setDuration(ms: Long) {
        durationMs = ms
    }

    fun setFontStyle(value: FontSpec) {
        fontStyle = value
        val old = label
        if (old != null) {
            old.setFontStyle(value)
        } else {
            // The first font style creates the label with the text set so far. Until then doLayout
            // returns at once, leaving size and position unset.
            val l = TextLabel(value)
            l.setText(text)
            addChild(l)
            label = l
        }
        invalidate()
    }

    fun setTarget(rect: Rectangle) {
        target = rect
        invalidate()
    }

    fun show() {
        state = STATE_SHOWN
        setInteractive(true)
        onMotion.add(tapListener)
        // With a zero or negative duration no timer is made, and the tip lasts until tapped or
        // hidden.
        if (durationMs > 0) {
            val t = Timer(durationMs, 1)
            t.onTick.add(tickListener)
            t.start()
            timer = t
        }
        invalidate()
    }

    fun hide() {
        finish(STATE_HIDDEN)
    }

    private fun finish(endState: Int) {
        // Only a shown tip can finish, so a hide before show, or a tap, tick or hide after the
        // end, does nothing.
        if (state != STATE_SHOWN) return
        state = endState
        stopTimer()
        onMotion.remove(tapListener)
        parent?.removeChild(this)
        onFinish.dispatch(LibEvent())
    }

    private fun stopTimer() {
        timer?.let {
            it.onTick.remove(tickListener)
            it.stop()
        }
        timer = null
    }

    override fun doLayout() {
        val l = label ?: return
        l.validate()
        setSizeInternal(l.width, l.height, false)
        val t = target ?: return
        // Target x 100 and width 60 with a tip 40 wide give x = floor(100 + 10) = 110. Target y
        // 200 with height 30 and margin 8 give y = 162.
        x = floor(t.x + (t.width - actualWidth) / 2)
        y = floor(t.y - actualHeight - margin)
    }

    override fun doDispose() {
        // Disposing drops the timer and the tap listener without changing state or firing
        // onFinish.
        stopTimer()
        onMotion.remove(tapListener)
        super.doDispose()
    }

    companion object {
        const val PLACEMENT_DEFAULT = 0

        const val STATE_NEW = 0
        const val STATE_SHOWN = 1
        const val STATE_CLOSED = 2
        const val STATE_EXPIRED = 3
        const val STATE_HIDDEN = 4
    }
}
