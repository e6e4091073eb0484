package yo.app.hud.landscape;

import android.content.Context;
import android.os.Bundle;

import yo.activity.MainFragment;
import yo.app.App;

/**
 * Where the HUD opens a landscape: the main screen's landscape organizer, scrolled to the
 * landscape when one is named. Main thread only.
 */
public final class LandscapeTarget {
    private final App app;

    public LandscapeTarget(App app) {
        this.app = app;
    }

    public Context getContext() {
        return app.getContext();
    }

    public void open(String landscapeId) {
        Bundle options = null;
        if (landscapeId != null) {
            options = new Bundle();
            options.putString("extra_scroll_to_landscape", landscapeId);
        }
        ((MainFragment) app.getFragment()).getOrganizerController().openLandscapeOrganizer(options, null);
    }
}
