package rs.lib.mp.event

/**
 * Turns a function into a [LibEventListener], so a lambda can be added to (and later removed
 * from) a signal that takes listeners.
 */
object CallbackAdapter {
    @JvmStatic
    fun <T> create(callback: (T) -> Unit): LibEventListener<T> = LibEventListener { value -> callback(value) }

    @JvmStatic
    fun <T> wrap(callback: (T) -> Unit): LibEventListener<T> = create(callback)

    @JvmStatic
    fun <T> adapt(callback: (T) -> Unit): LibEventListener<T> = create(callback)

    @JvmStatic
    fun <T> of(callback: (T) -> Unit): LibEventListener<T> = create(callback)
}
