package lib.android.ui.util

import android.content.Context
import android.content.Intent
import android.provider.Settings
import lib.android.Platform
import lib.android.system.settings.LocationSettingsNavigator

/** Intents and device checks for the main screen. */
object AndroidUtil {
    @JvmStatic
    fun createLocationSettingsIntent(context: Context): Intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean =
        LocationSettingsNavigator.isAppInstalled(context, packageName)

    /** The UI is driven with keys (TV remote, D-pad), see [Platform.focusSupported]. */
    @JvmStatic
    fun isKeyNavigation(): Boolean = Platform.focusSupported
}
