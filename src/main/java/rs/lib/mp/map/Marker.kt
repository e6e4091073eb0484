package rs.lib.mp.map

/**
 * A marker added to a [MapView].
 */
abstract class Marker {
    abstract fun getId(): String

    abstract fun setVisible(visible: Boolean)
}
