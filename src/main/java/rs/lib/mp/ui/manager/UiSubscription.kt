package rs.lib.mp.ui.manager

import rs.lib.mp.event.EventFlow

/**
 * What the UI of a stage notifies its listeners through (the focus manager of a [rs.lib.mp.gl.ui.UiManager]).
 */
open class UiSubscription {
    val events = EventFlow<Any?>()

    val listeners: EventFlow<Any?>
        get() = events
}
