/*
 * Reads each value from the wrapped platform Location on every access, and turns a missing
 * altitude or accuracy into NaN so callers can skip the has-checks.
 */
package rs.lib.mp.location

import android.location.Location

/**
 * A device location fix: coordinates in degrees, accuracy in meters, time in ms.
 */
class LocationInfo(@JvmField val androidLocation: Location) {
    val latitude: Double
        get() = androidLocation.latitude

    val longitude: Double
        get() = androidLocation.longitude

    /**
     * Without altitude the result is NaN, not 0.
     */
    val altitude: Double
        get() = if (androidLocation.hasAltitude()) androidLocation.altitude else Double.NaN

    val accuracy: Float
        get() = if (androidLocation.hasAccuracy()) androidLocation.accuracy else Float.NaN

    val time: Long
        get() = androidLocation.time

    override fun toString(): String = "($latitude, $longitude), accuracy=$accuracy, time=$time, provider=${androidLocation.provider}"
}
