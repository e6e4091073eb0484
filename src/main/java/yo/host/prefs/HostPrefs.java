/*
 * Gives typed get and put access to the app's default SharedPreferences by string key, and builds
 * named accessors on top of it for launch counts and times, version codes, rating and radar trial
 * state and a few flags. Each put and remove goes through edit() and apply(), so it returns before
 * the disk write finishes, and save() is the one place that calls commit(). The display switches
 * from isEnabled onward read the options JSON through getOption instead of SharedPreferences.
 * Companion holds one setter, for the location permission time.
 */
package yo.host.prefs;

import android.content.SharedPreferences;
import android.net.Uri;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONObject;

import lib.android.AndroidApp;
import lib.android.json.JsonUtil;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.TimeSettings;

import yo.lib.model.repository.Options;

/**
 * Host-wide values kept in the app's default SharedPreferences (launch counters and times,
 * one-time migration flags, rating and radar state, keyed values), and the display switches kept
 * in the options JSON.
 */
public final class HostPrefs {
    /**
     * Static Companion instance reached as HostPrefs.Companion; its public constructor takes a
     * DefaultConstructorMarker, passed as null here.
     */
    public static final Companion Companion = new Companion(null);

    /** Period between checks for new landscapes: one day. */
    public static long checkPeriodMs = 86400000L;

    private HostPrefs() {
    }

    /**
     * Looks up the preferences from the AndroidApp instance on each call instead of keeping a
     * reference.
     */
    private static SharedPreferences getPrefs() {
        return AndroidApp.getInstance().getPreferences();
    }

    public static long getLong(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        // apply() makes the new value visible to the next get at once and writes it to disk in the
        // background.
        getPrefs().edit().putLong(key, value).apply();
    }

    /**
     * Alias of putLong; the other set and short-named methods below likewise forward to their put
     * or get counterpart unchanged.
     */
    public static void setLong(String key, long value) {
        putLong(key, value);
    }

    public static int getInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public static boolean getBool(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static void putBool(String key, boolean value) {
        putBoolean(key, value);
    }

    public static void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public static String getString(String key) {
        // An absent key gives null, which getUri passes on as null.
        return getPrefs().getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(String key, String value) {
        // A null value goes through remove, so the key is gone and a later getString returns null.
        if (value == null) {
            remove(key);
            return;
        }
        getPrefs().edit().putString(key, value).apply();
    }

    public static void setString(String key, String value) {
        putString(key, value);
    }

    public static Uri getUri(String key) {
        // Parsed only when present, so an unset key gives a null Uri instead of parsing null.
        String s = getString(key);
        return s == null ? null : Uri.parse(s);
    }

    public static void remove(String key) {
        getPrefs().edit().remove(key).apply();
    }

    /**
     * Writes pending changes to disk now.
     */
    public static void save() {
        // commit() runs synchronously on the calling thread and returns whether the write
        // succeeded; that result is dropped here.
        getPrefs().edit().commit();
    }

    /**
     * The clock settings: "fixed_time_gmt" (0, the device clock, unless set).
     */
    public static TimeSettings getTimeSettings() {
        // With no stored value, 0 is passed to TimeSettings.
        return new TimeSettings(getLong("fixed_time_gmt", 0L));
    }

    public static long getLaunchCount() {
        return getLong("launch_count", 0L);
    }

    public static void setLaunchCount(long count) {
        putLong("launch_count", count);
    }

    public static long getCount() {
        return getLaunchCount();
    }

    public static void setSessionCount(long count) {
        putLong("session_count", count);
    }

    /**
     * Version code of the app that last wrote the stored data; 0 when never written.
     */
    public static int getDataVersion() {
        return getInt("data_version", 0);
    }

    public static void setDataVersion(int versionCode) {
        putInt("data_version", versionCode);
    }

    public static int getInstallVersionCode() {
        // The -1 default tells an unset value apart from any stored version code; getVersion
        // returns it unchanged.
        return getInt("install_version_code", -1);
    }

    public static void setInstallVersionCode(int versionCode) {
        putInt("install_version_code", versionCode);
    }

    public static int getVersion() {
        return getInstallVersionCode();
    }

    public static long getFirstRunTime() {
        return getLong("first_run_time", 0L);
    }

    public static void setFirstRunTime(long time) {
        putLong("first_run_time", time);
    }

    public static long getLastRunTime() {
        return getLong("last_run_time", 0L);
    }

    /**
     * Records a launch: the first run time once, the last run time every time.
     */
    public static void onLaunch(long time) {
        // A stored 0 counts as unset: onLaunch(1000) on a fresh install stores first and last as
        // 1000, and a later onLaunch(5000) keeps first at 1000 and moves last to 5000. Passing 0
        // leaves the first run time unset, so the next call sets it.
        if (getFirstRunTime() == 0) {
            setFirstRunTime(time);
        }
        putLong("last_run_time", time);
    }

    /**
     * Time of the first launch; undefined (0) before one was recorded.
     */
    public static long getLaunchTime() {
        return getFirstRunTime();
    }

    public static long getCurrentTime() {
        // Read from Clock each time; nothing is stored.
        return Clock.now();
    }

    public static void setLastStopTime(long time) {
        putLong("last_stop_time", time);
    }

    public static long getLastStopTime() {
        return getLong("last_stop_time", 0L);
    }

    public static void setLastDestroyTime(long time) {
        putLong("last_destroy_time", time);
    }

    public static boolean isRated() {
        return getBoolean("rated", false);
    }

    public static void markRated() {
        putBoolean("rated", true);
    }

    public static void setRateClicked() {
        putBoolean("rate_clicked", true);
    }

    public static long getRadarLastRunTime() {
        return getLong("radar_last_run_time", 0L);
    }

    public static void setRadarLastRunTime(long time) {
        putLong("radar_last_run_time", time);
    }

    /**
     * Days of free radar use left; three before any use.
     */
    public static int getRadarDaysLeft() {
        // The default of 3 applies only while the key is absent; once setRadarDaysLeft writes a
        // value, including 0, that value is returned.
        return getInt("radar_days_left", 3);
    }

    public static void setRadarDaysLeft(int days) {
        putInt("radar_days_left", days);
    }

    public static void setReleaseMode(boolean releaseMode) {
        putBoolean("release_mode", releaseMode);
    }

    public static void setPhotoLandscapeMade() {
        putBoolean("photo_landscape_made", true);
    }

    public static void onPhotoLandscapeMade() {
        setPhotoLandscapeMade();
    }

    public static void clearLandscapeSelection() {
        remove("selected_landscape");
    }

    /**
     * A null landscapeId removes the key through putString, the same result as
     * clearLandscapeSelection.
     */
    public static void setSelectedLandscape(String landscapeId) {
        putString("selected_landscape", landscapeId);
    }

    /**
     * Drops values that older versions kept and this one no longer reads.
     */
    public static void clearLegacyState() {
        remove("selected_landscape");
    }

    /**
     * A display or feature switch from the options JSON, so changing one dispatches the options
     * change that screens listen to.
     */
    private static boolean getOption(String path, String key, boolean defaultValue) {
        // The path names a child object of the options JSON; isFullscreen, for example, reads key
        // "fullscreen" under "ui" with false as the default.
        JSONObject json = JsonUtil.getChild(Options.getRead().getJson(), path, false);
        return JsonUtil.getBoolean(json, key, defaultValue);
    }

    /** Hints and tips shown over the landscape. */
    public static boolean isEnabled() {
        return getOption("ui", "tips", true);
    }

    public static boolean isFullscreen() {
        return getOption("ui", "fullscreen", false);
    }

    public static boolean isStatusBarShown() {
        return getOption("ui", "statusBar", true);
    }

    public static boolean isCompactHud() {
        return getOption("ui", "compactHud", false);
    }

    public static boolean isSocialLinksHidden() {
        return getOption("ui", "socialLinksHidden", false);
    }

    public static boolean isDebugBarVisible() {
        return getOption("ui", "debugBar", false);
    }

    public static boolean isExitAdEnabled() {
        return getOption("ads", "exitAd", true);
    }

    public static boolean isNotificationsEnabled() {
        return getOption("notifications", "enabled", true);
    }

    public static boolean isSoundEnabled() {
        // Comes from SoundPrefs instead of the options: any volume above 0 counts as enabled.
        return SoundPrefs.getVolume() > 0;
    }

    public static boolean isVisibleByDefault() {
        return getOption("landscape", "visible", true);
    }

    /** Daytime only: the landscape is not shown at night. */
    public static boolean isDayEnabled() {
        // The key read is "dayOnly" under "landscape", with false as the default.
        return getOption("landscape", "dayOnly", false);
    }

    public static boolean isMagicParallaxEnabled() {
        return getOption("landscape", "magicParallax", true);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker is not used; this delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void setLocationPermissionTime(long time) {
            // Stored in the same default SharedPreferences as the other HostPrefs values.
            HostPrefs.putLong("location_permission_time", time);
        }
    }
}
