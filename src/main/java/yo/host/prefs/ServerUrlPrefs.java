package yo.host.prefs;

import rs.lib.mp.event.LibEvent;

import yo.lib.model.repository.Options;

/**
 * The app's server URL setting and the debug switches around it. The URL is kept in the default
 * SharedPreferences, so it can be set before the host loads; null means the built-in server.
 * A custom server counts only while debug settings are enabled.
 */
public final class ServerUrlPrefs {
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_ENABLED = "debug_settings_enabled";

    private ServerUrlPrefs() {
    }

    public static String getServerUrl() {
        return HostPrefs.getString(KEY_SERVER_URL);
    }

    /**
     * A null or empty url returns to the built-in server. Options listeners are told, since the
     * host re-reads the server URL on each options change.
     */
    public static void setServerUrl(String url) {
        if (url != null && url.isEmpty()) {
            url = null;
        }
        HostPrefs.putString(KEY_SERVER_URL, url);
        HostPrefs.save();
        Options.getRead().onChange.dispatch(new LibEvent(LibEvent.CHANGE));
    }

    public static boolean isEnabled() {
        return HostPrefs.getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(boolean enabled) {
        HostPrefs.putBoolean(KEY_ENABLED, enabled);
    }

    public static boolean isCustomServer() {
        return isEnabled() && getServerUrl() != null;
    }

    public static boolean isDevServer() {
        return isCustomServer();
    }

    public static boolean isUsingTestServerUrl() {
        return isCustomServer();
    }

    /**
     * No server setting waives the licence: premium landscapes stay under their trial rules.
     */
    public static boolean isUnlimitedAllowed() {
        return false;
    }

    public static boolean isNanoMonitorEnabled() {
        return isEnabled();
    }

    public static boolean isAdFree() {
        return isEnabled();
    }
}
