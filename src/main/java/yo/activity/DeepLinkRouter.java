package yo.activity;

import android.content.Intent;
import android.net.Uri;

import rs.lib.mp.Logger;

import support.host.model.link.parser.LinkParser;

/**
 * Opens the target of a deep link. The target is the link's "link" parameter; landscape and
 * showcase pages open in the landscape organizer, other targets are ignored.
 */
public class DeepLinkRouter {
    private MainFragment fragment;

    public DeepLinkRouter(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void handle(Intent intent) {
        Uri data = intent.getData();
        String target = data != null ? data.getQueryParameter("link") : null;
        Logger.info("DeepLinkRouter", "handle: " + data + ", target=" + target);
        if (target == null || fragment == null) {
            return;
        }
        if (LinkParser.isLandscapeUrl(target)) {
            fragment.getUrlRouter().openLandscapeUrl(target);
        } else if (LinkParser.isShowcaseUrl(target)) {
            fragment.getUrlRouter().openShowcaseUrl(target);
        }
    }

    public void dispose() {
        fragment = null;
    }
}
