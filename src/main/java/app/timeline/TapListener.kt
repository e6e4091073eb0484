/*
 * Turns motion events on a display container into tap callbacks. A down event records the start
 * point and clears the cancelled flag, an active move cancels the tap, and an up event dispatches
 * to the handler unless a move cancelled it. attach must run before detach, since the container
 * and handler are lateinit and only set there.
 */
package app.timeline

import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.PointF
import rs.lib.mp.event.LibEventListener

class TapListener {
    private var listening = false
    /**
     * if true, the event is marked as not handled before a tap is dispatched
     */
    var consumeEvents = true
    private lateinit var handler: TapHandler
    private lateinit var displayObject: DisplayObjectContainer
    private var cancelled = false
    private var startPoint: PointF? = null

    private val listener = LibEventListener<AbstractEvent> { e -> processMotion(e) }

    interface TapHandler {
        fun handle(e: AbstractEvent)
    }

    private fun dispatch(event: AbstractEvent) {
        handler.handle(event)
    }

    private fun processMotion(event: AbstractEvent) {
        val e = event
        // Every motion event is marked handled first, including downs and moves, so none of them
        // reach other listeners as unhandled.
        e.handled = true
        // 0: down, 1: up, 2: move
        when (e.type) {
            0 -> {
                startPoint = PointF(e.globalX, e.globalY)
                cancelled = false
                return
            }

            1 -> {
                startPoint = null
                if (cancelled) return
                if (consumeEvents) {
                    // The handler thus receives the up event as unhandled and decides for itself
                    // whether to mark it handled.
                    event.handled = false
                }
                dispatch(event)
            }


            2 -> {
                // Any active move cancels the tap, however small; startPoint is recorded but never
                // compared against the move position.
                if (!event.isActive) return
                cancelled = true
            }
            else -> Unit
        }
    }

    fun attach(displayObject: DisplayObjectContainer, handler: TapHandler) {
        this.displayObject = displayObject
        displayObject.onMotion.add(listener)
        this.handler = handler
        listening = true
    }

    fun isListening(): Boolean {
        return listening
    }

    /**
     * Throws if attach was never called; listening stays true after detaching.
     */
    fun detach() {
        if (!listening) throw RuntimeException("TapListener is not added yet")
        displayObject.onMotion.remove(listener)
    }
}
