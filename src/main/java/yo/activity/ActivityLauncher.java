package yo.activity;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent that widgets and notifications use to open the main activity: a new task
 * that replaces the app's current one. The activity is named by its class name, so callers do not
 * depend on the main screen's classes.
 */
public final class ActivityLauncher {
    private static final String MAIN_ACTIVITY = "yo.activity.MainActivity";

    private ActivityLauncher() {
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, MAIN_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
