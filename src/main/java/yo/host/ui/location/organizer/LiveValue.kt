package yo.host.ui.location.organizer

import rs.lib.mp.event.EventFlow

/**
 * A value that tells its observers every time it is set, even to an equal value; the screens
 * redraw from it.
 */
class LiveValue<T>(initialValue: T) : EventFlow<T>() {
    var value: T = initialValue
        set(newValue) {
            field = newValue
            dispatch(newValue)
        }

    fun observe(listener: (T) -> Unit) = add(listener)
}
