/*
 * Loads landscape thumbnails through Picasso for subclasses. Each item goes one of three ways:
 * load from the landscape itself, download its url, or, when the landscape image fails, extract a
 * thumbnail from the archive. Url loads report through UrlCallback into markRequestDone. Archive
 * extraction runs a ThumbnailRequest and announces the finished file on readyEvents. Requested
 * urls and generated file paths collect in pendingTags, which is used both to cancel Picasso
 * requests by tag and to invalidate cached images. One static dispose timer is shared by all
 * instances: startDisposeTimer arms it, a new loader's constructor stops it, and ClearCacheHelper
 * clears the cache only while it is set. setThumbnailSize must be called before any load, because
 * every request reads its width and height.
 */
package yo.host.ui.landscape.cover;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.obrorio.thumbnail.ThumbnailRequest;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import kotlin.Unit;
import kotlin.math.MathKt;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.event.EventDispatcher;
import lib.android.util.ListUtil;

import rs.lib.mp.Flags;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.CallbackAdapter;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.network.NetworkStatus;
import rs.lib.mp.thread.ThreadUtil;
import rs.lib.mp.time.Timer;

import yo.app.R;
import yo.host.ui.landscape.loader.bitmap.LoaderCallbacks;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.valdero.core.PhotoLandscapeHelper;

public abstract class ThumbnailLoader {

    public static final ClearCacheHelper Companion = new ClearCacheHelper();

    /**
     * Static, so the timer outlives the loader that started it and is seen by the next loader's
     * constructor and by ClearCacheHelper.
     */
    private static Timer disposeTimer;
    /**
     * Posted through the handler by markRequestDone, so disposeEvents listeners run later on the
     * handler's thread, not inside the Picasso callback.
     */
    private final Runnable disposeRunnable = () -> this.disposeEvents.dispatch(null);
    public EventDispatcher<ReadyEvent> readyEvents = new EventDispatcher<>();
    public int placeholderRes = R.drawable.landscape_thumb_placeholder;

    /**
     * Once dispose sets this, late url completions are ignored, and finished archive extractions
     * neither add tags nor dispatch ready events.
     */
    private boolean disposed;
    private final List<String> pendingTags = new ArrayList<>();
    /**
     * A key present here means extraction for that url is in progress, so repeated calls for the
     * same url are ignored until the finish handler removes it.
     */
    private final Map<String, ThumbnailRequest> thumbnailRequests = new ConcurrentHashMap<>();
    public EventDispatcher<Object> disposeEvents = new EventDispatcher<>();

    private final PhotoLandscapeHelper eraser;
    /**
     * Urls whose download finished, with success and error counted alike; a set, so each url
     * counts once toward the threshold in markRequestDone.
     */
    private final Set<String> pendingUrls = new HashSet<>();
    private final Map<String, UrlCallback> urlCallbacks = new HashMap<>();
    private final Handler handler = AndroidApp.Companion.getInstance().getHandler();

    private Point2 myThumbnailSize;
    private final RoundedCornersTransformation roundedTransform;
    private boolean useTransform = true;

    public ThumbnailLoader(Context context) {
        eraser = new PhotoLandscapeHelper(context);

        // dispose timer
        Timer oldTimer = disposeTimer;
        // A new loader stops any timer left by an earlier one and clears its listeners, so a cache
        // clear scheduled by that loader does not run while this one is active.
        if (oldTimer != null) {
            Logger.log("LandscapeThumbnailLoader", "init: removing dispose timer");
            oldTimer.stop();
            oldTimer.onTick.removeAll();
            disposeTimer = null;
        }
        int radius = context.getResources().getDimensionPixelSize(R.dimen.organizer_thumbnail_radius);
        // The radius comes from a dimension resource; all four corners are rounded, with zero
        // margin.
        roundedTransform = new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.ALL);
    }

    public final void setUseTransform(boolean value) {
        useTransform = value;
    }

    /**
     * The disposed flag is set before listeners are removed and tags cancelled, so callbacks
     * arriving in between are ignored. Passing clearCache has an effect only while a dispose timer
     * is set, because clearCacheItems returns early otherwise.
     */
    public final void dispose(boolean clearCache) {
        ThreadUtil.assertThread();
        disposed = true;
        readyEvents.removeAll();
        disposeEvents.removeAll();
        cancelRequests();
        if (clearCache) {
            ClearCacheHelper.clearCache(Companion, getPicasso(), pendingTags);
        }
    }

    private final void markRequestDone(String url) {
        if (disposed) {
            return;
        }
        if (pendingUrls.contains(url)) {
            // to prevent handling of same url twice
            return;
        }
        pendingUrls.add(url);
        // Example: the first distinct url to finish makes the size 1, so nothing happens. The
        // second makes it 2 and posts disposeRunnable. Later urls give 3 or more, so the post
        // happens at most once per loader.
        int pendingCount = 2;
        boolean eraseRequested = pendingUrls.size() == pendingCount;
        if (eraseRequested) {
            handler.post(disposeRunnable);
        }
    }

    public final void setThumbnailSize(Point2 thumbnailSize) {
        this.myThumbnailSize = thumbnailSize;
    }

    protected final void loadThumbnail(final int index, final LandscapeItem item, LoaderCallbacks listener) {
        ThreadUtil.assertThread();
        String url = item.thumbnailUrl;
        if (url == null) {
            return;
        }

        // Recorded before the source is chosen, so even loads from a landscape can be cancelled
        // and invalidated by their url.
        if (!pendingTags.contains(url)) {
            pendingTags.add(url);
        }

        if (LandscapeInfo.Companion.isContentUrl(item.landscapeId)) {
            loadFromLandscape(index, item, listener);
            return;
        }

        LandscapeInfo landscapeInfo = item.landscapeInfo;
        if (landscapeInfo != null) {
            String landscapeId = landscapeInfo.getId();
            if (landscapeId == null) {
                // A landscapeInfo that exists but has no id is treated as an invalid state rather
                // than falling through to a url download.
                throw new IllegalStateException("Required value was null.");
            }
            if (LandscapeInfo.Companion.isLocal(landscapeId)) {
                loadFromLandscape(index, item, listener);
                return;
            }
        }

        // Remote items are skipped entirely while offline, with no placeholder and no listener
        // call, so the view keeps whatever it showed before.
        if (NetworkStatus.isOffline()) {
            // offline
            if (LandscapeInfo.Companion.isRemote(item.landscapeId)) {
                return;
            }
        }

        loadFromUrl(url, listener);
    }

    private final void loadFromUrl(String url, LoaderCallbacks listener) {
        UrlCallback callback = new UrlCallback(url);
        urlCallbacks.put(url, callback);
        Picasso picasso = getPicasso();
        boolean verbose = Flags.isVerbose;
        listener.onDownloadStart();
        // Tagging with the url lets cancelRequests cancel this request. centerCrop needs the
        // resize target, so the sizes are rounded from myThumbnailSize; for example, 120.6 by 90.4
        // becomes 121 by 90.
        final RequestCreator request = picasso
                .load(url)
                .tag(url)
                .centerCrop().resize(MathKt.roundToInt(myThumbnailSize.x), MathKt.roundToInt(myThumbnailSize.y));
        listener.load((useTransform ? request.transform(roundedTransform) : request).placeholder(placeholderRes), callback);
    }

    public final Picasso getPicasso() {
        Picasso picasso = Picasso.get();
        return picasso;
    }

    private final void loadFromLandscape(final int index, final LandscapeItem item, final LoaderCallbacks listener) {
        // Only failure matters here: if the landscape's own thumbnail cannot be loaded, the loader
        // falls back to extracting one from the archive.
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                createThumbnailFromArchive(index, item);
            }
        };

        // The placeholder is shown before the request starts, and the request sets it again in
        // case the image is not ready when it binds.
        listener.showPlaceholder(placeholderRes);
        RequestCreator requestCreator = getPicasso().load(item.thumbnailUrl)
                .centerCrop().resize(MathKt.roundToInt(myThumbnailSize.x), MathKt.roundToInt(myThumbnailSize.y));
        RequestCreator resizedRequestCreator = useTransform ? requestCreator.transform(roundedTransform) : requestCreator;
        RequestCreator request = resizedRequestCreator.placeholder(placeholderRes);
        listener.load(request, callback);
    }

    /**
     * Only cancels requests; the list is kept, so a later cache clear can still invalidate the
     * same entries.
     */
    public final void cancelRequests() {
        int size = pendingTags.size();
        for (int i = 0; i < size; i++) {
            String tag = pendingTags.get(i);
            getPicasso().cancelTag(tag);
        }
    }

    protected final void createThumbnailFromArchive(final int index, final LandscapeItem viewItem) {
        Logger.log("LandscapeThumbnailLoader", "createThumbnailFromLandscapeArchive: " + viewItem.landscapeId);
        ThreadUtil.assertThread();
        LandscapeInfo landscapeInfo = viewItem.landscapeInfo;
        if (landscapeInfo == null) {
            return;
        }
        final String url = viewItem.thumbnailUrl;
        if (url == null) {
            return;
        }

        if (thumbnailRequests.containsKey(url)) {
            return;
        }

        Uri uri;
        String localPath = landscapeInfo.getLocalPath();
        if (localPath != null) {
            uri = Uri.parse("file://" + localPath);
        } else {
            uri = Uri.parse(landscapeInfo.getId());
        }

        // Create thumbnail request
        final ThumbnailRequest request = new ThumbnailRequest(uri, MathKt.roundToInt(myThumbnailSize.x), MathKt.roundToInt(myThumbnailSize.y), landscapeInfo);

        request.onFinishSignal.subscribe(CallbackAdapter.create(event -> {
            // The in-progress marker is removed first, so a request that finished without a file
            // lets the next call for this url try again.
            thumbnailRequests.remove(url);
            File file = request.getThumbnailFile();
            if (file != null) {
                Logger.log("LandscapeThumbnailLoader", "onThumbFileReady: " + file);
                if (!disposed) {
                    // The generated file's uri is recorded so that a later cache clear also evicts
                    // the extracted image.
                    pendingTags.add("file://" + file.getAbsolutePath());
                    readyEvents.dispatch(new ReadyEvent(index, viewItem));
                }
            }
            return Unit.INSTANCE;
        }));

        // initiate thumbnail extraction
        thumbnailRequests.put(url, request);
        request.start();
    }

    public final void startDisposeTimer() {
        Logger.log("LandscapeThumbnailLoader", "startDisposeTimer: ...");
        ThreadUtil.assertThread();
        // The delay is 10 seconds (10000 ms) in debug builds and 10 minutes (600000 ms) otherwise.
        Timer timer = new Timer((Flags.isDebug ? TimeUnit.SECONDS : TimeUnit.MINUTES).toMillis(10L), 1);
        // The listener holds this loader's live pendingTags list, so tags added after the timer
        // starts are still invalidated when it fires.
        DisposeListener listener = new DisposeListener(getPicasso(), pendingTags);
        timer.onTick.add(listener);
        timer.start();
        disposeTimer = timer;
    }

    protected static final class DisposeListener implements LibEventListener<LibEvent> {
        private final Picasso picasso;
        private final List<String> pendingTags;

        public DisposeListener(Picasso myPicasso, List<String> myItems) {
            picasso = myPicasso;
            pendingTags = myItems;
        }

        @Override
        public void onEvent(LibEvent rsEvent) {
            ClearCacheHelper.clearCache(Companion, picasso, pendingTags);
        }
    }

    /**
     * Carries the list position and item, so a listener can rebind the view that now has an
     * extracted thumbnail file.
     */
    public static final class ReadyEvent extends LibEvent {

        public int index;
        public LandscapeItem viewItem;

        public ReadyEvent(int myIndex, LandscapeItem viewItem) {
            super(LibEvent.Companion.getDefaultType());
            this.index = myIndex;
            this.viewItem = viewItem;
        }
    }

    public static final class ClearCacheHelper {
        private ClearCacheHelper() {
        }

        /**
         * Static entry point that takes the shared Companion instance and forwards to it.
         */
        public static final void clearCache(ClearCacheHelper clearCacheHelper, Picasso picasso, List items) {
            clearCacheHelper.clearCacheItems(picasso, items);
        }

        private final void clearCacheItems(Picasso picasso, List<String> items) {
            Logger.log("LandscapeThumbnailLoader", "clearCache: items " + items.size());
            Timer timer = disposeTimer;
            // With no dispose timer set, nothing is invalidated. Stopping the timer in a loader's
            // constructor therefore also cancels the cache clear.
            if (timer == null) {
                return;
            }
            // The timer is disposed and cleared before invalidating, so a second call returns
            // early at the null check.
            timer.dispose();
            disposeTimer = null;
            if (!items.isEmpty()) {
                ListUtil.forEach(items, new InvalidateUriTask(picasso));
            }
            Logger.log("LandscapeThumbnailLoader", "clearCache: finished");
        }
    }

    /**
     * Success and error are treated the same: either way the url counts as finished in
     * markRequestDone.
     */
    private final class UrlCallback implements Callback {

        private final String url;

        public UrlCallback(String url) {
            this.url = url;
        }

        @Override
        public void onError(Exception e) {
            Logger.error("LandscapeThumbnailLoader", "download: onError " + url);
            markRequestDone(url);
        }

        @Override
        public void onSuccess() {
            markRequestDone(url);
        }
    }
}
