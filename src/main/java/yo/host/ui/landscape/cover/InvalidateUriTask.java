/*
 * A per-item task for ListUtil.forEach that parses the current string item as a Uri and evicts
 * that image from Picasso's cache; ThumbnailLoader uses it when clearing cached thumbnails.
 */
package yo.host.ui.landscape.cover;

import android.net.Uri;

import com.squareup.picasso.Picasso;

import lib.android.util.ListUtil;

public final class InvalidateUriTask extends ListUtil.ItemRunnable<String> {

    final Picasso picasso;

    InvalidateUriTask(Picasso picasso) {
        this.picasso = picasso;
    }

    @Override
    public void run() {
        picasso.invalidate(Uri.parse(getItem()));
    }
}
