/*
 * Listeners are kept in one list in the order they were added, and a second set marks the one-shot
 * listeners among them. Every alias leads into add, remove, has, dispatch or removeAll, so those
 * methods hold all the logic.
 */
package lib.android.event

import rs.lib.mp.event.LibEventListener

/**
 * Simple signal: listeners added with [add] (or its aliases) receive every value passed to
 * [dispatch]. Listeners added with [addOnce] are removed after their first call.
 */
class EventDispatcher<T> {
    /**
     * Dispatch follows this order, and adding a listener twice is ignored.
     */
    private val listeners = ArrayList<LibEventListener<T>>()
    private val onceListeners = HashSet<LibEventListener<T>>()

    var isDisposed = false
        private set

    fun add(listener: LibEventListener<T>) {
        if (listeners.contains(listener)) return
        listeners.add(listener)
    }

    fun addOnce(listener: LibEventListener<T>) {
        // If the listener was already registered as a normal one, add returns early but the set
        // still takes it, so the listener becomes one-shot.
        add(listener)
        onceListeners.add(listener)
    }

    fun once(listener: LibEventListener<T>) = addOnce(listener)

    fun addListener(listener: LibEventListener<T>) = add(listener)

    fun subscribe(listener: LibEventListener<T>) = add(listener)

    fun remove(listener: LibEventListener<T>) {
        listeners.remove(listener)
        onceListeners.remove(listener)
    }

    fun removeListener(listener: LibEventListener<T>) = remove(listener)

    fun unsubscribe(listener: LibEventListener<T>) = remove(listener)

    fun has(listener: LibEventListener<T>): Boolean = listeners.contains(listener)

    fun hasListener(listener: LibEventListener<T>): Boolean = has(listener)

    fun isSubscribed(listener: LibEventListener<T>): Boolean = has(listener)

    /** Calls every listener with [value]; listeners added or removed meanwhile apply next time. */
    @JvmOverloads
    fun dispatch(value: T? = null) {
        if (listeners.isEmpty()) return
        // Loops over a copy because a listener that adds or removes listeners during onEvent would
        // otherwise make the ArrayList iterator throw. A listener removed by an earlier listener
        // still runs in this pass.
        val snapshot = ArrayList(listeners)
        for (listener in snapshot) {
            // A one-shot listener is unregistered before it runs, so a dispatch started from
            // inside its onEvent does not call it again.
            if (onceListeners.remove(listener)) listeners.remove(listener)
            // With no argument the value is null, and it is passed on unchecked as T.
            @Suppress("UNCHECKED_CAST")
            listener.onEvent(value as T)
        }
    }

    @JvmOverloads
    fun fire(value: T? = null) = dispatch(value)

    @JvmOverloads
    fun dispatchEvent(value: T? = null) = dispatch(value)

    fun removeAll() {
        listeners.clear()
        onceListeners.clear()
    }

    fun clear() = removeAll()

    /**
     * Clears both collections and then sets the flag, which only this method sets.
     */
    fun dispose() {
        removeAll()
        isDisposed = true
    }
}
