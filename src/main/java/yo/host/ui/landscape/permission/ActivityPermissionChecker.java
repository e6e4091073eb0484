/*
 * Answers permission questions for one Activity. The rationale check is passed to
 * LocationSettingsNavigator and the grant check to PermissionUtil, and the Activity is held
 * strongly for as long as the checker lives.
 */
package yo.host.ui.landscape.permission;

import android.app.Activity;

import androidx.annotation.NonNull;

import lib.android.system.settings.LocationSettingsNavigator;
import lib.android.system.util.PermissionUtil;

public final class ActivityPermissionChecker implements PermissionChecker {
    private final Activity activity;

    public ActivityPermissionChecker(@NonNull Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldShowRationale(@NonNull String permission) {
        return LocationSettingsNavigator.shouldShowRequestPermissionRationale(activity, permission);
    }

    @Override
    public boolean isGranted(@NonNull String permission) {
        return PermissionUtil.hasPermission(activity, permission);
    }
}
