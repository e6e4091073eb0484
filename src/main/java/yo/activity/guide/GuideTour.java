package yo.activity.guide;

import rs.lib.mp.locale.ErrorStrings;

import yo.app.App;
import yo.app.hud.LandscapeScreen;

/**
 * Tutorials shown over the landscape screen. The time swipe tutorial tells, in a message bubble,
 * that a swipe over the landscape moves the time.
 */
public final class GuideTour {
    private App app;

    public GuideTour(App app) {
        this.app = app;
    }

    /**
     * Runs on the GL thread; does nothing before the landscape screen exists or after dispose().
     */
    public void startTimeSwipeTutorial() {
        if (app == null || !app.isSurfaceReady()) {
            return;
        }
        app.getThreadController().post(() -> {
            if (app == null) {
                return;
            }
            LandscapeScreen screen = app.getView().getScreen();
            if (screen != null && !screen.isDisposed()) {
                screen.createBubble(ErrorStrings.get("Swipe to change time"));
            }
        });
    }

    public void dispose() {
        app = null;
    }
}
