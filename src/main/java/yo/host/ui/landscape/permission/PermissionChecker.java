/*
 * Rationale and grant checks, so callers can swap implementations.
 */
package yo.host.ui.landscape.permission;

import androidx.annotation.NonNull;

public interface PermissionChecker {
    boolean shouldShowRationale(@NonNull String permission);

    boolean isGranted(@NonNull String permission);
}
