package rs.lib.mp.event

/**
 * Base of the library's events: a type string, the dispatching target and a consumed flag.
 */
open class Event @JvmOverloads constructor(
    var typeName: String = DEFAULT_TYPE
) {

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

    override fun toString(): String = "${javaClass.simpleName}(type=$typeName)"

    companion object {
        const val DEFAULT_TYPE = "default"
        const val change = "change"
    }
}
