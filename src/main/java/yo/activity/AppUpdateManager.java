package yo.activity;

import rs.lib.mp.RsError;

/**
 * Stand-in for the store's in-app update service (Play Core app updates are not rebuilt): there is
 * no update service to ask, so every check answers with an error and the caller falls back to
 * showFallbackUpdate, which opens the app's store page.
 */
public class AppUpdateManager {
    private final MainFragment fragment;

    public AppUpdateManager(MainFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * updateType 0 is a flexible update, 1 an immediate (required) one.
     */
    public void checkUpdate(int updateType, Callback callback) {
        callback.onResult(new RsError("appUpdateUnavailable", "In-app update service unavailable"));
    }

    public void onResume() {
    }

    public void onActivityResult(int resultCode) {
    }

    public void dispose() {
    }

    public static void showFallbackUpdate(MainFragment fragment) {
        fragment.openAppStoreRating();
    }

    public interface Callback {
        void onResult(RsError error);
    }
}
