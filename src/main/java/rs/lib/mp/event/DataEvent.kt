package rs.lib.mp.event

/**
 * Event carrying a payload, readable as [data], [value] or [payload].
 */
open class DataEvent @JvmOverloads constructor(type: String = Event.DEFAULT_TYPE, @JvmField var data: Any? = null) : LibEvent(type) {
    @JvmField
    var value: Any? = data

    @JvmField
    var payload: Any? = data
}
