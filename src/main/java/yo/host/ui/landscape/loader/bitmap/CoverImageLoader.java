/*
 * Loads a landscape item's cover into an observable bitmap rather than into a view, and retries
 * once through a second source. load gets a request from the inherited loadThumbnail and sends it,
 * through loadWithFallback, into a Target that publishes the bitmap. If that request fails,
 * loadLandscapeThumbnail clears the bitmap and, for local or content URL landscapes, starts
 * creating a thumbnail from the archive. When a ready event arrives, the awaited item is loaded by
 * loadCreatedThumbnail, whose failure is not retried. readyItem and readyListenerAdded carry the
 * state from the failure path to the ready event.
 */
package yo.host.ui.landscape.loader.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import kotlin.Unit;

import rs.lib.mp.Logger;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.event.CallbackAdapter;
import yo.host.ui.landscape.cover.ThumbnailLoader;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;

public final class CoverImageLoader extends ThumbnailLoader {
    /**
     * Bitmap to be updated by loader. Initially null, later can be set, and can be reset to null again.
     */
    public final ObservableValue<Bitmap> bitmap;
    /**
     * Reference to the Picasso target of the current request.
     */
    private Target pendingTarget;
    /**
     * Item whose archive thumbnail is awaited, or null when none is.
     */
    private LandscapeItem readyItem;
    /**
     * Set once the ready listener is registered, so repeated fallbacks share one listener instead
     * of adding one per failure.
     */
    private boolean readyListenerAdded;

    public CoverImageLoader(Context context) {
        super(context);
        setUseTransform(false);
        this.bitmap = new ObservableValue<>(null);
    }

    /**
     * Loads the thumbnail created from the landscape archive, without a fallback on failure.
     */
    private void loadCreatedThumbnail(LandscapeItem item) {
        loadThumbnail(0, item, new LoaderCallbacks() {
            @Override
            public void load(RequestCreator creator, Callback callback) {
                // This target publishes only on success, so a failed created thumbnail leaves the
                // bitmap null.
                BitmapLoadTarget target = new BitmapLoadTarget(CoverImageLoader.this);
                creator.into(target);
                CoverImageLoader.this.setTarget(target);
            }

            @Override
            public void showPlaceholder(int resourceId) {
            }

            @Override
            public void cancel() {
            }
        });
    }

    private void loadWithFallback(RequestCreator creator, final LandscapeItem item) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                CoverImageLoader.this.bitmap.setValue(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception error, Drawable placeHolder) {
                // A failed first request is what starts the archive path; the bitmap is not
                // touched here.
                loadLandscapeThumbnail(item);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolder) {
            }
        };
        setTarget(target);
        creator.into(target);
    }


    private void loadLandscapeThumbnail(LandscapeItem item) {
        // The bitmap is cleared first, so observers get null instead of the previous item's cover
        // while the archive thumbnail is pending or when none can be made.
        this.bitmap.setValue(null);
        LandscapeInfo info = item.landscapeInfo;
        if (info != null) {
            String id = info.getId();
            if (id == null) {
                // A landscape info without an id is treated as an error, not skipped.
                throw new IllegalStateException("Required value was null.");
            }
            LandscapeInfo.Companion companion = LandscapeInfo.Companion;
            // Only local and content URL ids get an archive thumbnail; for any other id the bitmap
            // stays null.
            if (companion.isLocal(id) || companion.isContentUrl(id)) {
                // Only one item is awaited: a second fallback before the ready event replaces the
                // first, so only the latest item is loaded.
                readyItem = item;
                if (!readyListenerAdded) {
                    readyListenerAdded = true;
                    readyEvents.addListener(CallbackAdapter.wrap(event -> {
                        // The item is taken and cleared before loading, so a ready event with no
                        // new fallback pending does nothing.
                        LandscapeItem pending = CoverImageLoader.this.readyItem;
                        CoverImageLoader.this.readyItem = null;
                        if (pending != null) {
                            CoverImageLoader.this.loadCreatedThumbnail(pending);
                        }
                        return Unit.INSTANCE;
                    }));
                }
                createThumbnailFromArchive(0, item);
            }
        }
    }

    /**
     * Picasso holds targets weakly, so keeping this reference stops the current target from being
     * collected before it is called.
     */
    public void setTarget(Target target) {
        this.pendingTarget = target;
    }

    public void clear() {
        this.bitmap.dispose();
    }

    /**
     * Loads the thumbnail of the item; if that fails, falls back to a thumbnail
     * created from the archive of a local or content URL landscape.
     *
     * @param item to load bitmap for.
     */
    public void load(final LandscapeItem item) {
        Logger.log("BitmapThumbnailLoader", "load: " + item.landscapeId);
        loadThumbnail(0, item, new LoaderCallbacks() {
            @Override
            public void load(RequestCreator creator, Callback callback) {
                // The Picasso callback is not used; success and failure are handled by the Target
                // built in loadWithFallback.
                loadWithFallback(creator, item);
            }

            // Placeholder and cancel are no-ops because no view is involved.
            @Override
            public void showPlaceholder(int resourceId) {
            }

            @Override
            public void cancel() {
            }
        });
    }
}
