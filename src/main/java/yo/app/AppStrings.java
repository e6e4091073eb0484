package yo.app;

import android.content.Context;

import lib.android.AndroidApp;

/**
 * Texts kept as the app's string resources, looked up by resource name.
 */
public final class AppStrings {
    private AppStrings() {
    }

    /**
     * The string resource named key, or defaultValue when the app has none by that name.
     */
    public static String get(String key, String defaultValue) {
        Context context = AndroidApp.getInstance().getContext();
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (id == 0) {
            return defaultValue;
        }
        return context.getString(id);
    }
}
