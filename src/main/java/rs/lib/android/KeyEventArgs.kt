package rs.lib.android

import android.view.KeyEvent
import rs.lib.mp.event.LibEvent

/**
 * A key event of the Android view passed to the GL stage; a listener that handles it sets
 * [consumed].
 */
class KeyEventArgs(val event: KeyEvent, val time: Long) : LibEvent("key")
