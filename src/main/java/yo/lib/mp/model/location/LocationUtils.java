package yo.lib.mp.model.location;

/**
 * Checks on locations by id.
 */
public final class LocationUtils {
    private LocationUtils() {
    }

    /**
     * Whether the weather radar covers the location; false while its info is not loaded.
     */
    public static boolean isRadarRegion(String locationId) {
        LocationInfo info = LocationInfoCollection.get(locationId);
        return info != null && info.isRadarAvailable();
    }
}
