package yo.host;

import android.Manifest;

/**
 * The runtime permissions the app asks for.
 */
public final class Permissions {
    private Permissions() {
    }

    /**
     * Precise and approximate location, asked together.
     */
    public static String[] getLocationPermissions() {
        return new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }
}
