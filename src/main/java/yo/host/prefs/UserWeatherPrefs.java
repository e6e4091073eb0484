/*
 * Holds user-weather settings under the "userWeather" node of Options through the single instance:
 * how long weather is kept, a report counter, and whether the report button shows. getJson3
 * invalidates the write Options whenever it is opened for writing. canShowReportButton derives a
 * fallback from the launch count and the access state, and a stored "showReportButton" value
 * overrides it.
 */
package yo.host.prefs;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import lib.android.json.JsonUtil;
import yo.host.Host;
import yo.host.settings.DebugConfig;
import yo.host.settings.UnlimitedAccessManager;
import yo.lib.model.repository.Options;

public final class UserWeatherPrefs {
    public static final UserWeatherPrefs instance;

    private UserWeatherPrefs() {
    }


    private final JSONObject getJson3(boolean write) {
        JSONObject o = JsonUtil.getChild(Options.geti(write).getJson(), "userWeather", write);
        if (write) Options.getWrite().invalidate();
        return o;
    }

    public final long getKeepWeatherMs() {

        // With nothing stored, returns 15 × 60 × 1000 = 900000 ms, that is 15 minutes.
        return JsonUtil.getLong(this.getJson3(false), "keepWeatherMs", 15L * 60L * 1000L);
    }

    public final void setKeepWeatherMs(long value) {
        // Returns early when the value is unchanged, so no write or invalidate happens.
        if ((float) this.getKeepWeatherMs() == value) return;
        JsonUtil.setLong(this.getJson3(true), "keepWeatherMs", value);
        Options.getWrite().invalidate();
    }

    public final long getReportCount() {
        return JsonUtil.getLong(this.getJson3(false), "reportCount", 0L);
    }

    /**
     * The argument is only the fallback, used when no value is stored.
     */
    public final boolean isShowReportButton(boolean value) {
        return JsonUtil.getBoolean(this.getJson3(false), "showReportButton", value);
    }

    public final boolean canShowReportButton() {
        DebugConfig modifiedConfig = Host.geti().getModel();
        Intrinsics.checkNotNullExpressionValue(modifiedConfig, "geti().model");
        UnlimitedAccessManager unlimitedAccess = modifiedConfig.getUnlimitedAccessManager();
        // Example: 25 launches on limited access gives a fallback of true; 19 launches, or
        // unlimited access, gives false.
        boolean showReportButton = HostPrefs.getLaunchCount() >= (long)20;
        boolean enabled = showReportButton && unlimitedAccess.isLimited();
        return this.isShowReportButton(enabled);
    }

    public final void setShowReportButton(boolean value) {
        JsonUtil.setBoolean(this.getJson3(true), "showReportButton", value);
        Options.getWrite().invalidate();
    }

    public final void setReportCount(long value) {
        // Skips the write and the invalidate when the count already matches.
        if (this.getReportCount() == value) return;
        JsonUtil.setLong(this.getJson3(true), "reportCount", value);
        Options.getWrite().invalidate();
    }

    static {
        instance = new UserWeatherPrefs();
    }
}
