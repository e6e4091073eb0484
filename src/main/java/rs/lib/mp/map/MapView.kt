package rs.lib.mp.map

import rs.lib.mp.event.EventFlow
import rs.lib.mp.geo.LatLng

/**
 * A map shown in a fragment container, implemented over a map service. [onMapReady] is dispatched
 * with true once the map loaded by [loadMapAsync] can be used, false when it failed.
 */
abstract class MapView {
    /** The camera: its target and zoom level. */
    class CameraPosition(val target: LatLng, val zoom: Float)

    /** Map controls shown over the map. */
    class UiSettings {
        var isZoomControlsEnabled = false
    }

    @JvmField
    val onMapReady = EventFlow<Boolean>()

    private val uiSettings = UiSettings()

    fun getUISettings(): UiSettings = uiSettings

    /** Puts the map fragment into the container view [containerId]. */
    abstract fun createMapFragment(containerId: Int)

    abstract fun loadMapAsync()

    abstract fun onStart()

    abstract fun isMapServiceAvailable(): Boolean

    abstract fun showErrorDialog()

    /** Applies the map style in the raw resource [rawResId]. */
    abstract fun loadStyle(rawResId: Int)

    abstract fun setOnMapClickListener(listener: (LatLng) -> Unit)

    /** [listener] returns true when it handled the click. */
    abstract fun setOnMarkerClickListener(listener: (Marker) -> Boolean)

    abstract fun moveCamera(target: LatLng, zoom: Float, animate: Boolean)

    abstract fun getCameraPosition(): CameraPosition

    abstract fun addMarkerFromBitmap(options: MarkerOptions): Marker

    abstract fun addMarkerFromResource(options: MarkerOptions): Marker
}
