package yo.activity;

import android.os.Bundle;

import rs.lib.mp.Logger;

/**
 * Opens landscape links (a landscape page or the showcase) in the landscape organizer.
 */
public class UrlRouter {
    private OrganizerController organizerController;

    public UrlRouter(OrganizerController organizerController) {
        this.organizerController = organizerController;
    }

    public void setOrganizerController(OrganizerController organizerController) {
        this.organizerController = organizerController;
    }

    public void openLandscapeUrl(String url) {
        openLandscapeCard(url, null);
    }

    /**
     * Opens the organizer scrolled to the landscape of url; options, when given, are added to the
     * organizer arguments.
     */
    public void openLandscapeCard(String url, Bundle options) {
        Logger.info("UrlRouter", "openLandscapeCard: " + url);
        Bundle args = new Bundle();
        args.putString("extra_scroll_to_landscape", url);
        if (options != null) {
            args.putAll(options);
        }
        organizerController.openLandscapeOrganizer(args, null);
    }

    public void openShowcaseUrl(String url) {
        Logger.info("UrlRouter", "openShowcaseUrl: " + url);
        organizerController.openLandscapeOrganizer(null, null);
    }
}
