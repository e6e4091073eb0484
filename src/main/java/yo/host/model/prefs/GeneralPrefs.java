/*
 * Static helpers over HostPrefs, each bound to one fixed key with its own default, plus
 * getBoolean, which passes any key through for flags without a named helper; the boolean setters
 * here only ever store true.
 */
package yo.host.model.prefs;

import yo.host.prefs.HostPrefs;

/**
 * General app state for the app screen: sessions, upgrade flags, tutorials seen, shake switch and
 * the last landscape, kept in the host prefs.
 */
public final class GeneralPrefs {
    /**
     * Not instantiable, since every member is static.
     */
    private GeneralPrefs() {
    }

    public static int getSessionCount() {
        // The count is kept as a long and narrowed to int here; it is 0 when no session was
        // recorded.
        return (int) HostPrefs.getLong("session_count", 0L);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return HostPrefs.getBoolean(key, defaultValue);
    }

    /** -1 when unknown. */
    public static int getLastVersionCode() {
        return HostPrefs.getInt("last_version_code", -1);
    }

    public static boolean isShakeEnabled() {
        // Shake detection defaults to on, unlike the other flags in this class, which read false
        // until they are set.
        return HostPrefs.getBoolean("shake_enabled", true);
    }

    public static boolean isDigestsDiscarded() {
        return HostPrefs.getBoolean("digests_discarded", false);
    }

    /**
     * Stores only true, and no method in this class clears the flag, so once set it stays set
     * through this class.
     */
    public static void setDigestsDiscarded() {
        HostPrefs.putBoolean("digests_discarded", true);
    }

    public static boolean isRegionsUpgraded() {
        return HostPrefs.getBoolean("regions_upgraded", false);
    }

    public static void setRegionsUpgraded() {
        HostPrefs.putBoolean("regions_upgraded", true);
    }

    public static boolean isSwipeTutorialSeen() {
        return HostPrefs.getBoolean("tutorial_swipe_seen", false);
    }

    public static boolean isTimeTutorialSeen() {
        return HostPrefs.getBoolean("tutorial_time_seen", false);
    }

    public static boolean isDayTutorialSeen() {
        return HostPrefs.getBoolean("tutorial_day_seen", false);
    }

    public static boolean isLocationTutorialSeen() {
        return HostPrefs.getBoolean("tutorial_location_seen", false);
    }

    public static boolean isWeatherTutorialSeen() {
        return HostPrefs.getBoolean("tutorial_weather_seen", false);
    }

    public static boolean isSplashDisabled() {
        return HostPrefs.getBoolean("splash_disabled", false);
    }

    /** The last time the app screen stopped; 0 when none was recorded. */
    public static long getLastPauseTime() {
        // Delegates to HostPrefs.getLastStopTime, so the value is the one HostPrefs records, not a
        // key of this class.
        return HostPrefs.getLastStopTime();
    }

    public static void setLastLandscapeId(String landscapeId) {
        HostPrefs.putString("last_landscape_id", landscapeId);
    }
}
