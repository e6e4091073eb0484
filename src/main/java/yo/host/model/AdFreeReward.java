package yo.host.model;

import org.json.JSONObject;

import lib.android.json.JsonUtil;
import rs.lib.mp.time.Clock;
import yo.lib.model.repository.Options;

/**
 * The game rewards (all eggs found in the egg hunt, a football score over 100): seven days
 * without advertising, kept under "adFreeReward" in the options. A reward is available while the
 * user sees ads and no reward period is running.
 */
public final class AdFreeReward {
    public static final long DURATION_MS = 7 * Clock.DAY_MS;

    private final LicenseModel licenseModel;

    public AdFreeReward(LicenseModel licenseModel) {
        this.licenseModel = licenseModel;
    }

    private static JSONObject getJson(boolean write) {
        return JsonUtil.getChild(Options.geti(write).getJson(), "adFreeReward", write);
    }

    /** End of the running reward period, 0 when none was granted. */
    public long getAdFreeUntil() {
        return JsonUtil.getLong(getJson(false), "until", 0L);
    }

    /** A reward period is running now. */
    public boolean isActive() {
        return Clock.now() < getAdFreeUntil();
    }

    /** Winning would take ads away: the edition shows ads, access is not unlimited, no period runs. */
    public boolean isAvailable() {
        return licenseModel.isAdsAllowed() && !licenseModel.isUnlimited() && !isActive();
    }

    /** Starts the seven ad-free days from now. */
    public void grant() {
        JsonUtil.setLong(getJson(true), "until", Clock.now() + DURATION_MS);
        Options.getWrite().invalidate();
    }
}
