package yo.activity;

import android.content.Intent;

/**
 * Tells how the main activity was opened: from the launcher icon, or from elsewhere (a widget, a
 * notification, an alarm, a link).
 */
public final class LaunchIntent {
    private LaunchIntent() {
    }

    /**
     * True for every intent except the launcher's (ACTION_MAIN with CATEGORY_LAUNCHER).
     */
    public static boolean isExternal(Intent intent) {
        return !(Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
