/*
 * Derives thumbnail size and column count from the display. getItemSize fits items of a preferred
 * width into the usable width, which is the short display side, or the first display dimension on
 * a landscape tablet, minus both margins. The size is picked so a part of the next item stays
 * visible. getColumnCount divides the short display side by that size.
 */
package yo.host.ui.landscape.cover;

import android.content.Context;
import android.content.res.Configuration;

import lib.android.DeviceInfo;
import lib.android.util.DisplayUtil;

import yo.app.R;

public final class ThumbnailSizer {

    public static final ThumbnailSizer INSTANCE = new ThumbnailSizer();

    private ThumbnailSizer() {
    }

    // spreads the size over the whole items plus at least a quarter of the next one
    private final int computeItemSize(int size, int dimension) {
        // Examples: size 1000 and dimension 300 give q 3.33, r 0.33, and 1000/3.33 = 300. For any
        // r from 0.25 to 0.75 the result equals dimension. Size 1030 and dimension 1000 give r
        // 0.03, so 1030/1.25 = 824. Size 1900 and dimension 1000 give r 0.9, so 1900/2.25 = 844.
        float q = (float) size / dimension;
        float floor = (float) Math.floor(q);
        float r = q % 1; // remainder
        int result = Math.round(size / (Math.max(r, 0.25f) + floor));
        if (r > 0.75) {
            result = Math.round(size / (floor + 1 + 0.25f));
        }
        return result;
    }

    public final int getItemSize(Context context) {
        int itemPreferredWidth = Math.round(context.getResources().getDimension(R.dimen.organizer_horizontal_list_item_size));
        int[] size = DisplayUtil.getDisplaySize(context);
        int wallpaperColumnsSpace = Math.min(size[0], size[1]);
        if (DeviceInfo.isTablet && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            wallpaperColumnsSpace = size[0];
        }
        // The margin resource is subtracted twice, once for each side of the list.
        wallpaperColumnsSpace -= 2 * context.getResources().getDimensionPixelSize(R.dimen.base_content_margin);

        return computeItemSize(wallpaperColumnsSpace, itemPreferredWidth);
    }

    public final int getColumnCount(Context context) {
        int horizontalItemWidth = getItemSize(context);
        int size[] = DisplayUtil.getDisplaySize(context);
        int displayWidth = Math.min(size[0], size[1]);
        // Integer division floors the count; for example, 1080 / 300 gives 3 columns. This uses
        // the full short side, without the margins subtracted in getItemSize.
        return displayWidth / horizontalItemWidth;
    }

}
