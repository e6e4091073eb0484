/*
 * Picasso Target that publishes a loaded bitmap to its cover loader's observable value. The
 * failure and prepare callbacks do nothing.
 */
package yo.host.ui.landscape.loader.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public final class BitmapLoadTarget implements Target {
    final CoverImageLoader coverLoader;

    BitmapLoadTarget(CoverImageLoader coverLoader) {
        this.coverLoader = coverLoader;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        this.coverLoader.bitmap.setValue(bitmap);
    }

    /**
     * On failure the loader's bitmap keeps its last value, and no further attempt is made.
     */
    @Override
    public void onBitmapFailed(Exception error, Drawable placeHolder) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolder) {
    }
}
