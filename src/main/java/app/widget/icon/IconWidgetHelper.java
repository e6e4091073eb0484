/*
 * Applies a weather icon to a RemoteViews image view for a chosen icon set. The set id picks a
 * color filter and alpha, some icon ids are swapped for that set's variants, and the final id is
 * set as the image resource last. The singleton holds no state besides the default icon id.
 */
package app.widget.icon;

import android.graphics.Color;
import android.widget.RemoteViews;

import kotlin.jvm.internal.Intrinsics;

import app.weather.lib.IconResourceIds;
import app.widget.remote.RemoteViewsHelper;

public final class IconWidgetHelper {
    public static final IconWidgetHelper INSTANCE = new IconWidgetHelper();
    private static final int defaultIcon = IconResourceIds.defaultIcon;

    private IconWidgetHelper() {
    }

    public final int getDefaultIcon() {
        return defaultIcon;
    }

    /**
     * There are three cases by set id. "shape" gets a Color.WHITE filter, one swapped id and alpha
     * 204 of 255. "colorBright" gets filter 16777215, several swaps and full alpha 255. Any other
     * id, null included, gets the same filter and alpha with the icon unchanged.
     */
    public final void applyIconSet(RemoteViews remoteViews, int viewId, String iconSetId, int icon) {
        int iconSelected = icon;
        if (Intrinsics.areEqual("shape", iconSetId)) {
            RemoteViewsHelper.setColorFilter(remoteViews, viewId, Color.WHITE);
            if (iconSelected == IconResourceIds.shapeOriginal) {
                iconSelected = IconResourceIds.shapeReplacement;
            }
            RemoteViewsHelper.setAlpha(remoteViews, viewId, 204);
        } else if (Intrinsics.areEqual("colorBright", iconSetId)) {
            RemoteViewsHelper.setColorFilter(remoteViews, viewId, 16777215);
            if (iconSelected == IconResourceIds.colorIcon1) {
                iconSelected = IconResourceIds.brightIcon1;
            }
            if (iconSelected == IconResourceIds.colorIcon2) {
                iconSelected = IconResourceIds.brightIcon2;
            }
            if (iconSelected == IconResourceIds.colorIcon3) {
                iconSelected = IconResourceIds.brightIcon3;
            }
            if (iconSelected == IconResourceIds.colorIcon4) {
                iconSelected = IconResourceIds.brightIcon4;
            }
            if (iconSelected == IconResourceIds.colorIcon5) {
                iconSelected = IconResourceIds.brightIcon5;
            }
            if (iconSelected == IconResourceIds.colorIcon6) {
                iconSelected = IconResourceIds.brightIcon6;
            }
            // The range test runs after the six single swaps, so an id they produce is also
            // replaced if it falls in the inclusive range. The colorIcon7 test runs last and sees
            // the result of both.
            boolean isInRange = false;
            if (iconSelected >= IconResourceIds.colorRangeStart && iconSelected <= IconResourceIds.colorRangeEnd) {
                isInRange = true;
            }
            if (isInRange) {
                iconSelected = IconResourceIds.brightRangeIcon;
            }
            if (iconSelected == IconResourceIds.colorIcon7) {
                iconSelected = IconResourceIds.brightIcon7;
            }
            RemoteViewsHelper.setAlpha(remoteViews, viewId, 255);
        } else {
            RemoteViewsHelper.setColorFilter(remoteViews, viewId, 16777215);
            RemoteViewsHelper.setAlpha(remoteViews, viewId, 255);
        }
        // The image is set after the filter and alpha calls; all three are recorded on the same
        // RemoteViews.
        remoteViews.setImageViewResource(viewId, iconSelected);
    }
}
