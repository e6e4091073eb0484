package app.landscape.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Shows or hides the status bar of an editor screen: full screen hides it (sticky immersive, the
 * content laid out under it), otherwise it is shown; invert asks for dark status bar icons.
 */
public final class StatusBarHelper {
    private StatusBarHelper() {
    }

    @SuppressWarnings("deprecation")
    public static void update(Activity activity, ViewGroup decorView, boolean fullScreen, boolean invert) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (fullScreen) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (invert) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }
}
