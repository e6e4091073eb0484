package yo.activity.guide;

import yo.app.App;

/**
 * Guide state of one App, kept by the app's GuideController until dispose().
 */
public final class GuideIntro {
    private App app;

    public GuideIntro(App app) {
        this.app = app;
    }

    public void dispose() {
        app = null;
    }
}
