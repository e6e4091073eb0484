/*
 * Loads a landscape item's thumbnail straight into an ImageView by giving the inherited
 * loadThumbnail callbacks bound to that view. The request is placed into the view together with
 * the given Picasso callback, placeholders are set as the view's image resource, and cancelling
 * cancels Picasso's request for that view.
 */
package yo.host.ui.landscape.loader.bitmap;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import yo.host.ui.landscape.cover.ThumbnailLoader;
import yo.host.ui.landscape.view.LandscapeItem;

public final class LandscapeThumbnailLoader extends ThumbnailLoader {
    public LandscapeThumbnailLoader(Context context) {
        super(context);
    }

    public void loadInto(int availableWidth, LandscapeItem item, ImageView targetView) {
        loadThumbnail(availableWidth, item, new LoaderCallbacks() {
            @Override
            public void cancel() {
                getPicasso().cancelRequest(targetView);
            }

            @Override
            public void load(RequestCreator creator, Callback callback) {
                creator.into(targetView, callback);
            }

            @Override
            public void showPlaceholder(int resourceId) {
                targetView.setImageResource(resourceId);
            }
        });
    }
}
