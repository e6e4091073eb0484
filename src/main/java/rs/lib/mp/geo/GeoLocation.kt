package rs.lib.mp.geo

import android.location.Location
import rs.lib.mp.location.LocationInfo

/**
 * A fix from a geo-location source, as the platform gave it; [location] is null when the source
 * had none.
 */
class GeoLocation(@JvmField val location: Location?) {
    val latitude: Double
        get() = location?.latitude ?: Double.NaN

    val longitude: Double
        get() = location?.longitude ?: Double.NaN

    val altitude: Double
        get() = if (location != null && location.hasAltitude()) location.altitude else Double.NaN

    val accuracy: Float
        get() = if (location != null && location.hasAccuracy()) location.accuracy else Float.NaN

    fun toLocationInfo(): LocationInfo? = location?.let { LocationInfo(it) }

    override fun toString(): String = "($latitude, $longitude), accuracy=$accuracy"
}
