package app.ui.button

import lib.android.event.EventDispatcher
import rs.lib.mp.event.LibEvent

/**
 * The screen line (pixels from the top) below which the landscape holds things the HUD must not
 * cover, or -1 when there is none. Buttons dim their skin while they reach below it;
 * [dispatcher] notifies them when the line moves.
 */
class HudConflict {
    val dispatcher = EventDispatcher<LibEvent>()

    var threshold: Int = -1
        private set

    fun setLevel(level: Int) {
        if (threshold == level) return
        threshold = level
        dispatcher.dispatch(null)
    }
}
