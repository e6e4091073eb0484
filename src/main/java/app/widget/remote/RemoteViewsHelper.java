/*
 * Static helpers that record property changes on RemoteViews for a view id, choosing the method by
 * API level where older Android lacks one. Most go through RemoteViews.setInt, which names a
 * method the target view must have with an int parameter. The changes take effect when the
 * RemoteViews are applied.
 */
package app.widget.remote;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

public final class RemoteViewsHelper {
    public static final RemoteViewsHelper INSTANCE = new RemoteViewsHelper();

    private RemoteViewsHelper() {
    }

    public static final void setAlpha(RemoteViews rv, int viewId, int alpha) {
        // Below API 16 the view's int setAlpha is called. From API 16 the newer setImageAlpha is
        // used; both take 0 to 255.
        if (Build.VERSION.SDK_INT < 16) {
            rv.setInt(viewId, "setAlpha", alpha);
        } else {
            rv.setInt(viewId, "setImageAlpha", alpha);
        }
    }

    public static final void setBackgroundColor(RemoteViews rv, int viewId, int color) {
        setIntProperty(rv, viewId, "setBackgroundColor", color);
    }

    public static final void setBackgroundResource(RemoteViews rv, int viewId, int resId) {
        setIntProperty(rv, viewId, "setBackgroundResource", resId);
    }

    public static final void setColorFilter(RemoteViews rv, int viewId, int color) {
        setIntProperty(rv, viewId, "setColorFilter", color);
    }

    private static final void setIntProperty(RemoteViews rv, int viewId, String property, int value) {
        rv.setInt(viewId, property, value);
    }

    /**
     * On API 15 and below this does nothing.
     */
    public static final void setTextSizePx(RemoteViews rv, int viewId, int px) {
        // RemoteViews.setTextViewTextSize exists only from API 16, which is why the call is
        // guarded; the size is in raw pixels.
        if (Build.VERSION.SDK_INT > 15) {
            rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, (float) px);
        }
    }

    public static final void setTextSizeDip(RemoteViews rv, int viewId, int dip) {
        // Also skipped on API 15 and below.
        if (Build.VERSION.SDK_INT > 15) {
            // The dip unit lets the system scale the size by screen density.
            rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, (float) dip);
        }
    }

    public static final void setVisible(RemoteViews remoteViews, int viewId, boolean visible) {
        // Hidden views are GONE, so they take no space.
        remoteViews.setViewVisibility(viewId, visible ? View.VISIBLE : View.GONE);
    }
}
