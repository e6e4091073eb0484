package yo.host.prefs;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

import lib.android.AndroidApp;
import lib.android.json.JsonUtil;

import yo.lib.model.repository.Options;

/**
 * The temperature (forecast) notification settings, kept under "notification" in the options
 * JSON, and whether the system lets the app show notifications.
 */
public final class ForecastSupport {
    private ForecastSupport() {
    }

    private static JSONObject getJson() {
        return JsonUtil.getChild(Options.getRead().getJson(), "notification", false);
    }

    public static boolean isEnabled() {
        return JsonUtil.getBoolean(getJson(), "enabled", true);
    }

    public static boolean isNotificationEnabled() {
        return isEnabled();
    }

    public static boolean isTemperatureNotificationEnabled() {
        return isEnabled();
    }

    /** Forecast is downloaded in the background only for the notification. */
    public static boolean isSupported() {
        return isEnabled();
    }

    /** Whether the notification icon is shown in the status bar. */
    public static boolean isShown() {
        return JsonUtil.getBoolean(getJson(), "visible", true);
    }

    public static boolean isTemperatureLeapEnabled() {
        return JsonUtil.getBoolean(getJson(), "temperatureLeap", true);
    }

    public static boolean isNotificationBlocked() {
        return !NotificationManagerCompat.from(AndroidApp.getInstance().getContext()).areNotificationsEnabled();
    }

    public static boolean isReady() {
        return !isNotificationBlocked();
    }

    /** "day", "night" or "system". */
    public static String getThemeId() {
        return JsonUtil.getString(getJson(), "theme", "day");
    }

    public static String getTheme() {
        return getThemeId();
    }
}
