/*
 * Puts a centred, tappable label on a guide layer and takes it down after a timer or a tap,
 * whichever comes first. show() builds the label and starts the timer. Both listeners end in
 * finish(), which tears down the timer and the label before dispatching the event. setTitle before
 * show() only stores the text; after show() it also updates the label.
 */
package yo.app.view.hud

import app.core.render.text.TextLabel
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.time.Timer

/**
 * A hint shown on the guide layer: its title for [durationMs]. When the time is up it runs
 * [onComplete] and finishes with [RESULT_OK]; a tap on it first finishes it with
 * [RESULT_CANCELLED]. Either way it leaves the layer and [onFinish] receives a [FinishEvent].
 */
class HudHint(private val layer: GuideLayer, private val onComplete: Runnable) {
    @JvmField
    val onFinish = EventFlow<LibEvent>()

    @JvmField
    var mode = MODE_DEFAULT

    @JvmField
    var durationMs = 1500L

    private var title: String? = null
    private var label: TextLabel? = null
    private var timer: Timer? = null
    private var finished = false

    private val tickListener = object : LibEventListener<LibEvent> {
        override fun onEvent(value: LibEvent) {
            // onComplete runs only on the time-out path, before finish; a tap never calls it.
            onComplete.run()
            finish(RESULT_OK)
        }
    }

    private val tapListener = object : LibEventListener<AbstractEvent> {
        override fun onEvent(value: AbstractEvent) {
            if (value.isUp) finish(RESULT_CANCELLED)
        }
    }

    fun setTitle(value: String?) {
        title = value
        label?.setText(value)
    }

    fun show() {
        // The layer must be on a stage with a theme, or checkNotNull throws IllegalStateException.
        val stage = checkNotNull(layer.stage)
        val uiManager = stage.uiManager
        val theme = checkNotNull(uiManager.theme)
        val label = TextLabel(theme.mediumFontStyle)
        label.name = "hud-hint"
        label.setText(title)
        label.setColor(uiManager.getInt("color"))
        label.setInteractive(true)
        label.onMotion.add(tapListener)
        layer.addChild(label)
        label.validate()
        // Centring is floored to whole pixels: a 101-wide label on a 400-wide stage gets x =
        // floor(149.5) = 149.
        label.x = Math.floor(((stage.width - label.width) / 2).toDouble()).toFloat()
        label.y = Math.floor(((stage.height - label.height) / 2).toDouble()).toFloat()
        this.label = label
        // durationMs is read here, so changing it after show() has no effect on this hint.
        val timer = Timer(durationMs, 1)
        timer.onTick.add(tickListener)
        timer.start()
        this.timer = timer
    }

    private fun finish(result: Int) {
        // A later tap or tick returns here, so onFinish is dispatched once per hint.
        if (finished) return
        finished = true
        timer?.let {
            it.stop()
            it.onTick.remove(tickListener)
        }
        timer = null
        label?.let {
            it.onMotion.remove(tapListener)
            it.dispose()
        }
        label = null
        onFinish.dispatch(FinishEvent(this, result))
    }

    class FinishEvent(@JvmField val hint: HudHint, @JvmField val result: Int) : LibEvent(LibEvent.CHANGE)

    companion object {
        const val MODE_DEFAULT = 0
        const val RESULT_OK = 1
        const val RESULT_CANCELLED = 2
    }
}
