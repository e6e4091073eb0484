package rs.lib.mp.network

import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener

/**
 * Announces each network request as it is made, for debug logs.
 */
class RequestMonitor private constructor() {
    /**
     * One request: its URL and an optional tag (the requesting task's name).
     */
    class RequestEvent(val url: String?, val tag: String?, val isManual: Boolean) : LibEvent("request")

    private val events = EventFlow<LibEvent>()

    fun addListener(listener: LibEventListener<in LibEvent>) = events.add(listener)

    fun removeListener(listener: Any?) = events.remove(listener)

    fun onRequest(url: String?, tag: String?, isManual: Boolean) {
        events.dispatch(RequestEvent(url, tag, isManual))
    }

    companion object {
        private val instance = RequestMonitor()

        @JvmStatic
        fun getInstance(): RequestMonitor = instance
    }
}
