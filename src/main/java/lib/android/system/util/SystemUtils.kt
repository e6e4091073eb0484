/*
 * Delegates browser opening, intent resolution and package lookup to LocationSettingsNavigator, so
 * results and failures match those methods.
 */
package lib.android.system.util

import android.content.Context
import android.content.Intent
import lib.android.system.settings.LocationSettingsNavigator

/** Browser, intent resolution and installed package checks. */
object SystemUtils {
    /**
     * Starts the browser from the application context in a new task.
     */
    @JvmStatic
    fun openUrl(url: String) = LocationSettingsNavigator.open(url)

    @JvmStatic
    fun canResolve(context: Context, intent: Intent): Boolean = LocationSettingsNavigator.canResolve(context, intent)

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean =
        LocationSettingsNavigator.isAppInstalled(context, packageName)
}
