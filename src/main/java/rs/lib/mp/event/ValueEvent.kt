package rs.lib.mp.event

/**
 * Event carrying a new value in [value].
 */
open class ValueEvent @JvmOverloads constructor(type: String = LibEvent.CHANGE, value: Any? = null) : DataEvent(type, value)
