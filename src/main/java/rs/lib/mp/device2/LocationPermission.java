/*
 * Reports location as usable only when location services are on and, from API 23 on, fine location
 * permission has also been granted.
 */
package rs.lib.mp.device2;

import android.content.Context;
import android.os.Build;

import lib.android.system.settings.LocationSettingsNavigator;
import rs.lib.mp.AppContext;

public final class LocationPermission {
    public static final LocationPermission INSTANCE = new LocationPermission();

    private LocationPermission() {
    }

    public final boolean isLocationAvailable() {
        Context context = AppContext.Companion.getContext();
        boolean available = LocationSettingsNavigator.isLocationEnabled(context);
        // Runtime permissions start at API 23, and a result of 0 is PERMISSION_GRANTED, so a grant
        // of coarse location alone counts as unavailable.
        if (Build.VERSION.SDK_INT >= 23) {
            if (available && context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
                return true;
            }
            return false;
        }
        return available;
    }
}
