package rs.lib.mp.event

/**
 * A value and the signal of its changes: setting a different value (by equals) dispatches the
 * new value to the listeners; setting an equal one does nothing.
 */
open class ObservableValue<T>(initialValue: T) : EventFlow<T>() {
    fun getValue(): T = value

    fun setValue(newValue: T) {
        value = newValue
    }

    @get:JvmName("getValueProperty")
    @set:JvmName("setValueProperty")
    var value: T = initialValue
        set(newValue) {
            if (field == newValue) {
                return
            }
            field = newValue
            dispatch(newValue)
        }

    fun get(): T = value

    fun set(newValue: T) {
        value = newValue
    }

    fun observe(listener: LibEventListener<in T>) = add(listener)

    fun observe(listener: (T) -> Unit) = add(listener)

    fun removeObserver(listener: Any?) = remove(listener)

    fun observeOnce(listener: (T) -> Unit) = once(listener)

    override fun toString(): String = "ObservableValue($value)"
}
