package yo.lib.mp.model.location

/**
 * Keeps the location the server found for a device fix: the info joins the collection (if new) and the
 * fix with its location id becomes the manager's geo-location (the home location when
 * geo-location is on).
 */
class GeoLocationCache(private val manager: LocationManager) {
    fun put(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, info: LocationInfo) {
        if (LocationInfoCollection.findInfo(info.id) == null) LocationInfoCollection.add2(info)
        val geo = manager.geoLocationInfo
        geo.setAltitude(altitude)
        geo.setAccuracy(accuracy)
        manager.setGeoLocation(latitude, longitude, info.id)
        manager.apply()
    }
}
