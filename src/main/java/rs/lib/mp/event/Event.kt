package rs.lib.mp.event

/**
 * Base of the library's events: a type string, the dispatching target and a consumed flag.
 */
open class Event @JvmOverloads constructor(
    @get:JvmName("getTypeValue") @set:JvmName("setTypeValue") var type: String = DEFAULT_TYPE
) {
    fun getType(): String = type

    fun setType(value: String) {
        type = value
    }

    var target: Any? = null

    @JvmField
    var consumed: Boolean = false

    var isConsumed: Boolean
        get() = consumed
        set(value) {
            consumed = value
        }

    var handled: Boolean = false

    fun consume() {
        isConsumed = true
    }

    override fun toString(): String = "${javaClass.simpleName}(type=$type)"

    companion object {
        const val DEFAULT_TYPE = "default"
        const val change = "change"
    }
}
