/*
 * Checks a runtime permission the same way as LocationSettingsNavigator.isPermissionGranted; it
 * never asks the user.
 */
package lib.android.system.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Runtime permission check. */
object PermissionUtil {
    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
