package yo.host;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import lib.android.ReviewHelper;

/**
 * Makes the helper that asks the user for a rating. There is no in-app review service here, so the
 * helper opens the app's page in the store app.
 */
public class ReviewHelperFactory {
    public ReviewHelper create() {
        return activity -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                // No store app on this device can open the page; nothing to show.
            }
        };
    }
}
