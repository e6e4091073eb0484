package yo.host.ui.landscape.loader.bitmap;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

/**
 * Callbacks passed to loadThumbnail that decide where a request's result goes.
 */
public interface LoaderCallbacks {
    void cancel();

    void load(RequestCreator requestCreator, Callback callback);

    void showPlaceholder(int placeholderResource);

    /**
     * A remote thumbnail download begins; nothing to do unless the target shows progress.
     */
    default void onDownloadStart() {
    }
}
