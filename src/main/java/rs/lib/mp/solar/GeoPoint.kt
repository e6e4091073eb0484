package rs.lib.mp.solar

/**
 * A place on the Earth: latitude and longitude in degrees (north and east positive) and the
 * altitude in metres, NaN when unknown.
 */
data class GeoPoint @JvmOverloads constructor(
    val latitude: Float,
    val longitude: Float,
    val altitude: Float = Float.NaN
)
