/*
 * Gathers static Android system helpers in a companion object: location state and settings,
 * permission checks, notification and channel state and their settings screens, intents for app
 * details, alarms and URLs, package lookups, device and screen state, app directories and
 * SoundPool creation. Most methods take a Context and call platform or AndroidX compat APIs
 * directly, while open, isGmsUnavailable and getAvailableMemory use the application context from
 * AndroidApp. Several methods are aliases that delegate to another one here, so they share
 * behavior. Notification screens are opened through one private startActivity that adds
 * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
 */
package lib.android.system.settings

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.AlarmClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.location.LocationManagerCompat
import java.io.File
import lib.android.AndroidApp
import rs.lib.mp.Logger

/**
 * Android system helper: location, notification and app settings screens, permissions,
 * installed packages, screen state, app directories and sound pools.
 */
class LocationSettingsNavigator {
    companion object {
        /** Background work (downloads, widget navigation) may run. */
        @JvmField
        var enabled = true

        /** Dangerous permissions are asked at run time (Android 6+). */
        @JvmField
        val runtimePermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

        /**
         * Package looked up by isGmsUnavailable.
         */
        private const val GMS_PACKAGE = "com.google.android.gms"

        /**
         * Read through the getter on each use, so AndroidApp must be set up before open,
         * isGmsUnavailable or getAvailableMemory run.
         */
        private val appContext: Context
            get() = AndroidApp.getInstance().context

        // Location

        @JvmStatic
        fun isLocationEnabled(context: Context): Boolean {
            // A missing location service counts as location being off instead of failing.
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
            return LocationManagerCompat.isLocationEnabled(lm)
        }

        @JvmStatic
        fun isLocationFeatureEnabled(context: Context): Boolean =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

        /** The device has a location provider at all. */
        @JvmStatic
        fun isLocationServiceAvailable(context: Context): Boolean {
            // Any provider counts, enabled or not; isLocationEnabled tells whether location is
            // switched on.
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
            return lm.allProviders.isNotEmpty()
        }

        @JvmStatic
        fun openLocationSettings(activity: Activity) {
            // startActivity throws ActivityNotFoundException when nothing handles the intent;
            // canResolve can check first.
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }

        // Permissions

        @JvmStatic
        fun isPermissionGranted(context: Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        /**
         * Same result as isPermissionGranted.
         */
        @JvmStatic
        fun hasPermission(context: Context, permission: String): Boolean = isPermissionGranted(context, permission)

        /**
         * True only after the user denied the permission without choosing not to be asked again;
         * false before the first request and after a permanent denial.
         */
        @JvmStatic
        fun shouldShowRequestPermissionRationale(activity: Activity, permission: String): Boolean =
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

        // Notifications

        @JvmStatic
        fun areNotificationsEnabled(context: Context): Boolean =
            NotificationManagerCompat.from(context).areNotificationsEnabled()

        @JvmStatic
        fun isNotificationChannelEnabled(context: Context, channelId: String): Boolean {
            // Before Android 8 there are no channels, so every channel counts as enabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An unknown channel id also counts as enabled; only a channel set to IMPORTANCE_NONE
            // gives false.
            val channel = nm.getNotificationChannel(channelId) ?: return true
            return channel.importance != NotificationManager.IMPORTANCE_NONE
        }

        @JvmStatic
        fun openNotificationSettings(context: Context) {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            // The settings screen uses this package name to show this app's page.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            startActivity(context, intent)
        }

        @JvmStatic
        fun openNotificationChannelSettings(context: Context, channelId: String) {
            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            // The channel page is chosen by both the package and the channel id extras.
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
            startActivity(context, intent)
        }

        // Intents

        @JvmStatic
        fun createAppSettingsIntent(context: Context): Intent =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

        @JvmStatic
        fun createAlarmSettingsIntent(): Intent = Intent(AlarmClock.ACTION_SHOW_ALARMS)

        /**
         * Same intent as createAlarmSettingsIntent, the alarm list of a clock app.
         */
        @JvmStatic
        fun createSettingsIntent(): Intent = createAlarmSettingsIntent()

        /**
         * resolveActivity returns null when no activity matches, e.g. a device without a clock app
         * for createAlarmSettingsIntent.
         */
        @JvmStatic
        fun canResolve(context: Context, intent: Intent): Boolean =
            intent.resolveActivity(context.packageManager) != null

        /** Opens [url] in the browser (a new task, from the application context). */
        @JvmStatic
        fun open(url: String) {
            // Uri.parse does not validate url; a uri no app can view makes startActivity throw
            // ActivityNotFoundException.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Needed because the application context is not an Activity, and starting an activity
            // from it without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
        }

        @JvmStatic
        fun openUrl(url: String) = open(url)

        @JvmStatic
        fun onIntentStarted(activity: Activity, intent: Intent) {
            // Only logs; it starts nothing itself.
            Logger.logInfo("intent started: $intent, activity=${activity.javaClass.simpleName}")
        }

        private fun startActivity(context: Context, intent: Intent) {
            // An Activity starts the screen in its own task; any other context needs
            // FLAG_ACTIVITY_NEW_TASK or startActivity throws.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        // Packages and device

        @JvmStatic
        fun isAppInstalled(context: Context, packageName: String): Boolean = try {
            // Flags 0 asks for basic package info only; any result means installed,
            // NameNotFoundException means not.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        /**
         * Looked up with the application context, so no Context argument is needed.
         */
        @JvmStatic
        fun isGmsUnavailable(): Boolean = !isAppInstalled(appContext, GMS_PACKAGE)

        /** Google services (used for app indexing) are installed. */
        @JvmStatic
        fun isAvailable(): Boolean = !isGmsUnavailable()

        @JvmStatic
        fun getVersionCode(context: Context): Int = try {
            // getLongVersionCode puts versionCodeMajor in the high 32 bits; toInt keeps the low 32
            // bits, dropping the major. Returns 0 if the app's own package is not found.
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }

        /** The app is installed on external storage (SD card). */
        @JvmStatic
        fun isSdMode(context: Context): Boolean =
            (context.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0

        @JvmStatic
        fun isEmulator(): Boolean {
            // Null build fields become empty strings so the checks below simply fail instead of
            // throwing.
            val fp = Build.FINGERPRINT ?: ""
            val model = Build.MODEL ?: ""
            // Any single match is enough, e.g. a fingerprint starting with "generic" or a model
            // containing "Android SDK built for".
            return fp.startsWith("generic") || fp.contains("emulator") || model.contains("Emulator")
                || model.contains("Android SDK built for") || Build.PRODUCT?.contains("sdk") == true
        }

        @JvmStatic
        fun isScreenOn(context: Context): Boolean {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return pm.isInteractive
        }

        /** The app is exempt from battery optimizations, so background work is not deferred. */
        @JvmStatic
        fun isUnrestricted(context: Context): Boolean {
            // Below Android 6 there are no battery optimizations, so the app counts as exempt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return pm.isIgnoringBatteryOptimizations(context.packageName)
        }

        /** Free RAM in megabytes. */
        @JvmStatic
        fun getAvailableMemory(): Double {
            val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            am.getMemoryInfo(info)
            // availMem is in bytes; dividing by 1024 * 1024 gives megabytes, e.g. 536870912 bytes
            // gives 512.0.
            return info.availMem / (1024.0 * 1024.0)
        }

        @JvmStatic
        fun getScreenSize(context: Context): Point {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            // getRealMetrics includes system bar areas, so the result is the full display size,
            // not the app window.
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(dm)
            return Point(dm.widthPixels, dm.heightPixels)
        }

        // Directories

        @JvmStatic
        fun getDataDir(context: Context): File = context.filesDir

        /** External app files dir, or the internal one when there is no external storage. */
        @JvmStatic
        fun getExternalFilesDir(context: Context): File = context.getExternalFilesDir(null) ?: context.filesDir

        /**
         * getBaseDir and getFallbackDir both return the same directory as getExternalFilesDir.
         */
        @JvmStatic
        fun getBaseDir(context: Context): File = getExternalFilesDir(context)

        @JvmStatic
        fun getFallbackDir(context: Context): File = getExternalFilesDir(context)

        // Sound

        /** A SoundPool of [maxStreams] streams on the given legacy stream type. */
        @JvmStatic
        fun createSoundPool(maxStreams: Int, streamType: Int, srcQuality: Int): SoundPool {
            // SoundPool.Builder takes AudioAttributes, so the legacy stream type is turned into
            // attributes first.
            val attributes = AudioAttributes.Builder().setLegacyStreamType(streamType).build()
            return SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(attributes).build()
        }

        /**
         * Alias of createSoundPool.
         */
        @JvmStatic
        fun create(maxStreams: Int, streamType: Int, srcQuality: Int): SoundPool =
            createSoundPool(maxStreams, streamType, srcQuality)
    }
}
