package lib.android;

import android.app.Activity;

/**
 * Shows the store's in-app review (rating) flow over an activity.
 */
public interface ReviewHelper {
    void launch(Activity activity);
}
