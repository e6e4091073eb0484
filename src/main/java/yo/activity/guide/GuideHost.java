package yo.activity.guide;

import android.app.Activity;
import android.content.res.Resources;

import yo.activity.MainFragment;
import yo.activity.OrganizerController;
import yo.host.prefs.HostPrefs;

/**
 * Runs the main screen's guides one at a time. A showOnce guide is skipped when it was shown
 * before, unless it is forced.
 */
public class GuideHost {
    private MainFragment fragment;
    private Guide guide;

    public GuideHost(MainFragment fragment) {
        this.fragment = fragment;
    }

    public MainFragment getFragment() {
        return fragment;
    }

    public MainFragment getMainFragment() {
        return fragment;
    }

    public Resources getResources() {
        return fragment.getResources();
    }

    public OrganizerController getLandscapeController() {
        return fragment.getOrganizerController();
    }

    public boolean isHostDestroyed() {
        Activity activity = fragment.getActivity();
        return activity == null || activity.isDestroyed();
    }

    public Guide getGuide() {
        return guide;
    }

    /**
     * Does nothing while another guide runs.
     */
    public void showGuide(Guide guide) {
        if (this.guide != null) {
            return;
        }
        String shownKey = "guide_shown_" + guide.getClass().getSimpleName();
        if (guide.showOnce && !guide.forced && HostPrefs.getBoolean(shownKey, false)) {
            return;
        }
        if (guide.showOnce) {
            HostPrefs.setBoolean(shownKey, true);
        }
        this.guide = guide;
        guide.onFinished.add(finished -> {
            if (this.guide == finished) {
                this.guide = null;
            }
        });
        guide.start();
    }

    /**
     * The guide offered when the app starts without an intent of its own.
     */
    public void startInitialGuide() {
        fragment.getGuideController().showGuideIfNeeded();
    }

    public void dispose() {
        Guide guide = this.guide;
        this.guide = null;
        if (guide != null && guide.isRunning()) {
            guide.cancel();
        }
    }
}
