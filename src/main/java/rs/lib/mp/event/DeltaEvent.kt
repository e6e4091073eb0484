package rs.lib.mp.event

/**
 * Change event carrying what changed in [delta] (also readable as the [value] and [data] of the
 * events it extends).
 */
open class DeltaEvent @JvmOverloads constructor(type: String = LibEvent.CHANGE, @JvmField var delta: Any? = null) : ValueEvent(type, delta) {
    @JvmField
    var state: Any? = delta
}
