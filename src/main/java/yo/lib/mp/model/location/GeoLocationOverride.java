package yo.lib.mp.model.location;

/**
 * Debug override of the device location: when enabled, background geo-location downloads use
 * these coordinates in place of the fix they were given.
 */
public final class GeoLocationOverride {
    public static boolean enabled = false;
    public static double latitude = Double.NaN;
    public static double longitude = Double.NaN;

    private GeoLocationOverride() {
    }
}
