package rs.lib.mp.event

/**
 * Event carrying a payload in [data] (also readable as [value]).
 */
open class DataEvent @JvmOverloads constructor(type: String = Event.DEFAULT_TYPE, @JvmField var data: Any? = null) : LibEvent(type) {
    @JvmField
    var value: Any? = data
}
