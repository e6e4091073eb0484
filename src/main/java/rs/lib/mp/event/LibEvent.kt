package rs.lib.mp.event

/**
 * The event most signals carry; [Event] with the library's type names.
 */
open class LibEvent @JvmOverloads constructor(type: String = DEFAULT_TYPE) : Event(type) {

    companion object {
        const val CHANGE = "change"

        @JvmStatic
        val defaultType: String
            get() = DEFAULT_TYPE

        @JvmStatic
        val changeType: String
            get() = CHANGE

        @JvmStatic
        fun changeType(): String = CHANGE

        @JvmStatic
        fun change(): String = CHANGE
    }
}
