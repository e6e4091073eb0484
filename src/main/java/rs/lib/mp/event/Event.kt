package rs.lib.mp.event

/**
 * Base of the library's events: a type string, the dispatching target and a consumed flag.
 */
open class Event @JvmOverloads constructor(var type: String = DEFAULT_TYPE) {
    var target: Any? = null

    var isConsumed: Boolean = false

    @get:JvmName("getConsumedFlag")
    @set:JvmName("setConsumedFlag")
    var consumed: Boolean
        get() = isConsumed
        set(value) {
            isConsumed = value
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
