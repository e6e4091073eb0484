package rs.lib.mp.event

import kotlin.jvm.internal.DefaultConstructorMarker

/**
 * Signal: keeps listeners ([LibEventListener]s or functions) and calls each of them, in the order
 * added, when a value is dispatched. A listener added with [once] is removed before its first call;
 * the others stay until removed, whatever [isOnce] the caller passes (the sound manager's volume
 * signal and a landscape info's change signal pass true and keep their listeners for good).
 */
open class EventFlow<T>(val isOnce: Boolean) {
    constructor() : this(false)

    /**
     * Java callers' default-argument form: bit 1 of [mask] means [isOnce] was left out (false).
     */
    constructor(isOnce: Boolean, mask: Int, @Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?) : this(if (mask and 1 != 0) false else isOnce)

    private class Entry(val listener: Any, val once: Boolean)

    private val entries = ArrayList<Entry>()

    var isDisposed = false
        private set

    fun add(listener: LibEventListener<in T>) = addEntry(listener, false)

    fun add(listener: (T) -> Unit) = addEntry(listener, false)

    fun addListener(listener: LibEventListener<in T>) = add(listener)

    fun addListener(listener: (T) -> Unit) = add(listener)

    fun subscribe(listener: LibEventListener<in T>) = add(listener)

    fun subscribe(listener: (T) -> Unit) = add(listener)

    fun listen(listener: LibEventListener<in T>) = add(listener)

    fun listen(listener: (T) -> Unit) = add(listener)

    fun addHandler(listener: (T) -> Unit) = add(listener)

    fun addCallback(listener: (T) -> Unit) = add(listener)

    fun addEventListener(listener: LibEventListener<in T>) = add(listener)

    fun once(listener: LibEventListener<in T>) = addEntry(listener, true)

    fun once(listener: (T) -> Unit) = addEntry(listener, true)

    fun addOnce(listener: LibEventListener<in T>) = once(listener)

    fun addOnce(listener: (T) -> Unit) = once(listener)

    private fun addEntry(listener: Any, once: Boolean) {
        entries.add(Entry(listener, once))
    }

    fun remove(listener: Any?) {
        if (listener == null) {
            return
        }
        val i = entries.indexOfFirst { it.listener == listener }
        if (i != -1) {
            entries.removeAt(i)
        }
    }

    fun removeListener(listener: Any?) = remove(listener)

    fun unsubscribe(listener: Any?) = remove(listener)

    fun removeEventListener(listener: Any?) = remove(listener)

    operator fun plusAssign(listener: LibEventListener<in T>) = add(listener)

    operator fun minusAssign(listener: Any?) = remove(listener)

    fun removeAll() {
        entries.clear()
    }

    fun clear() = removeAll()

    fun has(listener: Any?): Boolean = entries.any { it.listener == listener }

    fun hasListener(listener: Any?): Boolean = has(listener)

    fun isSubscribed(listener: Any?): Boolean = has(listener)

    fun hasListeners(): Boolean = entries.isNotEmpty()

    fun dispatch(value: T) {
        if (entries.isEmpty()) {
            return
        }
        val snapshot = entries.toTypedArray()
        for (entry in snapshot) {
            if (entry.once) {
                // A once-listener removed by an earlier listener of this dispatch is not called.
                if (!entries.remove(entry)) {
                    continue
                }
            } else if (!entries.contains(entry)) {
                continue
            }
            call(entry.listener, value)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun call(listener: Any, value: T) {
        when (listener) {
            is LibEventListener<*> -> (listener as LibEventListener<T>).onEvent(value)
            is Function1<*, *> -> (listener as (T) -> Unit).invoke(value)
        }
    }

    fun post(value: T) = dispatch(value)

    fun emit(value: T) = dispatch(value)

    fun dispatchEvent(value: T) = dispatch(value)

    operator fun invoke(value: T) = dispatch(value)

    @Suppress("UNCHECKED_CAST")
    fun fire() = dispatch(null as T)

    /**
     * Dispatches null, for signals that carry no value.
     */
    @Suppress("UNCHECKED_CAST")
    fun dispatch() = dispatch(null as T)

    open fun dispose() {
        entries.clear()
        isDisposed = true
    }

    companion object {
        /**
         * Java callers' default-argument form of dispatch(), with its value left out (null).
         */
        @JvmStatic
        @Suppress("FunctionName", "UNUSED_PARAMETER", "UNCHECKED_CAST")
        fun `dispatch$default`(flow: EventFlow<*>, value: Any?, mask: Int, marker: Any?) {
            (flow as EventFlow<Any?>).dispatch(if (mask and 1 != 0) null else value)
        }
    }
}
