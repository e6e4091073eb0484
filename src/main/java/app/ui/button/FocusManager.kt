package app.ui.button

import android.view.KeyEvent
import app.timeline.DisplayUtil
import rs.lib.android.KeyEventArgs
import rs.lib.mp.display.PointF
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.ui.manager.UiSubscription

/**
 * Keyboard (D-pad) focus of the controls of one stage. Controls marked focusable register here
 * while they are on the stage; the arrow keys move the focus to the nearest focusable control in
 * their direction.
 */
class FocusManager(val uiManager: UiManager) : UiSubscription() {
    private val focusables = ArrayList<UiControl>()
    private var focused: UiControl? = null

    fun getFocused(): UiControl? = focused

    fun setFocusable(control: UiControl, value: Boolean) {
        if (value) {
            if (!focusables.contains(control)) focusables.add(control)
            return
        }
        focusables.remove(control)
        if (focused === control) setFocusedControl(null)
    }

    /**
     * Moves the focus to [control] (null clears it); the previous control loses its focus.
     */
    fun setFocusedControl(control: UiControl?) {
        if (focused === control) return
        val old = focused
        if (old != null) {
            focused = null
            old.setFocused(false)
        }
        focused = control
        control?.setFocused(true)
        events.dispatch(control)
    }

    /**
     * Focuses the first visible focusable control when nothing has the focus yet.
     */
    fun requestFocus() {
        if (focused != null) return
        val first = focusables.firstOrNull { it.isWorldVisible } ?: return
        setFocusedControl(first)
    }

    /**
     * An arrow key moves the focus; returns true when the key was used.
     */
    fun handleKeyEvent(e: KeyEventArgs): Boolean {
        val event = e.event
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val dx: Int
        val dy: Int
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> { dx = -1; dy = 0 }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { dx = 1; dy = 0 }
            KeyEvent.KEYCODE_DPAD_UP -> { dx = 0; dy = -1 }
            KeyEvent.KEYCODE_DPAD_DOWN -> { dx = 0; dy = 1 }
            else -> return false
        }
        val current = focused
        if (current == null) {
            requestFocus()
            return focused != null
        }
        val next = findNext(current, dx, dy) ?: return false
        setFocusedControl(next)
        e.consumed = true
        return true
    }

    /**
     * The focusable control whose centre lies in the direction (dx, dy) from the centre of
     * [from], nearest first; distance across the direction counts double.
     */
    private fun findNext(from: UiControl, dx: Int, dy: Int): UiControl? {
        val origin = centerOf(from)
        var best: UiControl? = null
        var bestScore = Float.MAX_VALUE
        for (c in focusables) {
            if (c === from || !c.isWorldVisible || DisplayUtil.instance.isDescendantOf(from, c)) continue
            val p = centerOf(c)
            val along = (p.x - origin.x) * dx + (p.y - origin.y) * dy
            if (along <= 0f) continue
            val across = Math.abs((p.x - origin.x) * dy) + Math.abs((p.y - origin.y) * dx)
            val score = along + 2 * across
            if (score < bestScore) {
                bestScore = score
                best = c
            }
        }
        return best
    }

    private fun centerOf(c: UiControl): PointF = c.localToGlobal(PointF(c.width / 2, c.height / 2))
}
