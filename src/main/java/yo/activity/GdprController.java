package yo.activity;

import yo.app.App;

/**
 * Stand-in for the GDPR consent flow of the ads consent SDK (ads are not rebuilt): with no consent
 * form to show, preparing and finishing do nothing, and ads stay non-personalized.
 */
public class GdprController {
    private App app;

    public GdprController(App app) {
        this.app = app;
    }

    public void prepare() {
    }

    public void onTaskFinish(GdprTask task) {
    }

    /**
     * Ads stay non-personalized: no consent was given.
     */
    public boolean getPersonalizedAds() {
        return false;
    }

    public void dispose() {
        app = null;
    }
}
