package rs.lib.mp.geo

/**
 * A latitude and longitude in degrees.
 */
data class LatLng(val latitude: Double, val longitude: Double)
