package app.view.animation.fade

import android.view.View
import rs.lib.mp.event.EventFlow

/**
 * Fades a view in: [start] makes it visible at alpha 0 and animates it to 1 over the duration,
 * dispatching [startEvent] first and [endEvent] (also reachable as [onFinish]) when the fade is
 * over. [hide] fades a view out and then sets it GONE.
 */
class SplashHelper(private val view: View) {
    @JvmField
    val startEvent = EventFlow<Any?>()

    @JvmField
    val endEvent = EventFlow<Any?>()

    val onFinish: EventFlow<Any?> get() = endEvent

    private var durationMs = DEFAULT_DURATION_MS

    fun setDuration(ms: Long) {
        durationMs = ms
    }

    fun start() {
        startEvent.dispatch(null)
        view.animate().cancel()
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(durationMs).withEndAction { endEvent.dispatch(null) }.start()
    }

    companion object {
        const val DEFAULT_DURATION_MS = 300L

        @JvmStatic
        fun hide(view: View) {
            view.animate().cancel()
            view.animate().alpha(0f).setDuration(DEFAULT_DURATION_MS).withEndAction {
                view.visibility = View.GONE
                view.alpha = 1f
            }.start()
        }
    }
}
