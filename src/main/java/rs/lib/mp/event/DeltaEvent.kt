package rs.lib.mp.event

/**
 * Change event carrying what changed in [delta].
 */
open class DeltaEvent @JvmOverloads constructor(type: String = LibEvent.CHANGE, @JvmField var delta: Any? = null) : LibEvent(type)
