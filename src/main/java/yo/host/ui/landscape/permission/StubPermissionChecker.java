/*
 * Reports every permission as granted and never asks for a rationale, so callers always take the
 * granted path.
 */
package yo.host.ui.landscape.permission;

import androidx.annotation.NonNull;

public final class StubPermissionChecker implements PermissionChecker {
    @Override
    public boolean shouldShowRationale(@NonNull String permission) {
        return false;
    }

    @Override
    public boolean isGranted(@NonNull String permission) {
        return true;
    }
}
