package yo.activity;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent that widgets and notifications use to open the main activity: a new task
 * that replaces the app's current one.
 */
public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
