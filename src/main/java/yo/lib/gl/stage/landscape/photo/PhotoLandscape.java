/*
 * Loads a photo landscape identified by a URI and turns it into a ready landscape through a chain
 * of tasks. doContributePreloadTask puts a new preload ParentTask into the parent's queue. That
 * task builds the main preload, which first clears any pending re-download by removing local files
 * and then loads the manifest. For remote landscapes, the manifest callback extends the file
 * expiration and may start a daily server version check. After the main preload succeeds, a fresh
 * LandscapeInfo is synced and installed, and the views controller adds its own work to the same
 * preload task, so preloadTask must still be set when these callbacks fire.
 */
package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import java.io.File;
import java.util.List;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.task.TimedTask;

import rs.lib.mp.thread.ThreadUtil;
import rs.lib.mp.task.BuilderTask;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskBuilder;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Clock;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import app.landscape.region.LandscapeUrls;

import yo.lib.gl.stage.landscape.CheckLandscapeServerVersionTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.gl.stage.landscape.RemoveLandscapeFilesTask;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

public final class PhotoLandscape extends Landscape {
    public static final Companion Companion = new Companion();
    /**
     * Created only after the main preload succeeds, keyed by the URL string; it becomes the
     * landscape's info only once its sync task finishes successfully.
     */
    private LandscapeInfo glInfo;
    /**
     * Set at the end of doContributePreloadTask and cleared by doDispose; the later callbacks add
     * child tasks to it and throw IllegalStateException if it is null.
     */
    private ParentTask preloadTask;
    private final PhotoViewsController viewsController;
    private final Task2.OnFinishCallback onLandscapeManifestLoad;
    private final Task2.OnFinishCallback glAfterMainPreloadFinish;
    private final Task2.OnFinishCallback glAfterGlInfoInit;
    /**
     * Set once the main preload task succeeds and never reset.
     */
    private boolean isManifestLoaded;
    private Uri url;

    /**
     * Call .init(context, info) after construction
     */
    public PhotoLandscape(Uri url) {
        this.url = url;
        viewsController = new PhotoViewsController();
        rootPart.add(viewsController);
        // Runs when the manifest load task ends; it does nothing if the task was cancelled or
        // failed, or if this landscape was already disposed.
        onLandscapeManifestLoad = new Task2.OnFinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                LandscapeManifestLoadTask loadTask = (LandscapeManifestLoadTask)event.getTask();
                if (loadTask.isCancelled()) {
                    return;
                }
                if (loadTask.getError() != null) {
                    return;
                }
                if (isDisposed()) {
                    return;
                }
                // Looks up the info by the id reported by the load task, not by this landscape's
                // URL, and logs both values when the lookup finds nothing.
                LandscapeInfo info = LandscapeInfoCollection.get(loadTask.getLandscapeId());
                if (info == null) {
                    Logger.logProblem("info is null", "myUrl=" + getUrl() + ", loadTask.getLandscapeId()=" + loadTask.getLandscapeId());
                    return;
                }
                String id = info.getId();
                if (id == null) throw new IllegalStateException("Required value was null.");
                // Only remote ids get a new expiration and a possible version check; the info and
                // collection are written back with apply after both changes.
                if (LandscapeInfo.Companion.isRemote(id)) {
                    updateLandscapeFileTimestamp(info);
                    startCheckVersionTaskIfRequired(info);
                    info.apply();
                    LandscapeInfoCollection.apply();
                }
            }
        };
        // Runs when the BuilderTask wrapping the main preload finishes; on success it creates a
        // new info and chains its sync task into the same preload task.
        glAfterMainPreloadFinish = new Task2.OnFinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                if (!event.getTask().isSuccess()) {
                    return;
                }
                isManifestLoaded = true;
                String id = String.valueOf(getUrl());
                glInfo = new LandscapeInfo(id);
                LandscapeInfo info = glInfo;

                Task2 syncTask = info.syncToMainInfo();
                ParentTask parentTask = preloadTask;
                if (parentTask == null) throw new IllegalStateException("Required value was null.");
                parentTask.add(syncTask);

                // The callback is attached after the add call, and glAfterGlInfoInit handles the
                // sync result.
                syncTask.onFinishCallback = PhotoLandscape.this.glAfterGlInfoInit;
            }
        };
        // Installs the synced info, takes the assets directory from its local path, and lets the
        // views controller add its loading to the preload task.
        glAfterGlInfoInit = new Task2.OnFinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                if (!event.getTask().isSuccess()) {
                    return;
                }
                setInfo(glInfo);
                assetsDir = glInfo.getLocalPath();
                PhotoViewsController controller = viewsController;
                ParentTask parentTask = preloadTask;
                if (parentTask == null) throw new IllegalStateException("Required value was null.");
                controller.afterManifestPreload(parentTask);
            }
        };
    }

    /**
     * Builds the main preload sequence and checks that it runs on the controller thread. The
     * optional file removal is added ahead of the manifest load, both with the "successive" mode.
     */
    private final ParentTask createMainPreloadTask() {
        ThreadUtil.getController().checkThread();
        ParentTask mainTask = new ParentTask();
        mainTask.setName("PhotoLandscape.mainTask()");
        // check if remote landscape is waiting for re-download
        final String id = String.valueOf(url);
        final LandscapeInfo info = LandscapeInfoCollection.get(id);
        // A pending re-download only matters if an info for this URL already exists in the
        // collection.
        if (info != null && info.isRedownloadPending()) {
            // check if dir exists
            String shortId = Companion.parseShortId(id);
            File file = new File(LandscapeUrls.getLocalPath(shortId));
            // If the local directory is missing there is nothing to delete, so the pending flag is
            // cleared right away.
            if (file.exists()) {
                final RemoveLandscapeFilesTask task = new RemoveLandscapeFilesTask(id);
                mainTask.add(task, false, "successive");
                // The flag is cleared only when removal succeeds; after a failure it stays set, so
                // the next preload tries again.
                task.onFinishSignal.subscribe(new LibEventListener<LibEvent>() {
                    @Override
                    public void onEvent(LibEvent event) {
                        if (task.isSuccess()) {
                            info.setRedownloadPending(false);
                            info.apply();
                            LandscapeInfoCollection.apply();
                        }
                    }
                });
            }
            else {
                info.setRedownloadPending(false);
                info.apply();
                LandscapeInfoCollection.apply();
            }
        }

        Task2 manifestTask = new LandscapeManifestLoadTask(String.valueOf(url));
        manifestTask.onFinishCallback = onLandscapeManifestLoad;
        mainTask.add(manifestTask, false, "successive");
        return mainTask;
    }


    /**
     * Starts a server version check only for remote ids whose last check timestamp is defined and
     * more than 86,400,000 ms (24 h) old. For example, a check at T followed by now = T +
     * 86,400,001 starts a task, while an undefined timestamp never does. The timestamp is updated
     * before the task starts; the caller persists it with apply.
     */
    private final void startCheckVersionTaskIfRequired(LandscapeInfo info) {
        String id = info.getId();
        long now = Clock.now();
        long serverVersionCheckTimestamp = info.getServerVersionCheckTimestamp();
        if (!LandscapeInfo.Companion.isRemote(id)) return;
        if (!Clock.isUndefined(serverVersionCheckTimestamp) && now > serverVersionCheckTimestamp + 1000L * 3600 * 24) {
            Logger.log("CheckLandscapeServerVersion for " + id);

            info.setServerVersionCheckTimestamp(now);
            CheckLandscapeServerVersionTask task = new CheckLandscapeServerVersionTask(id);
            task.start();
        }
    }

    /**
     * Logs the previous expiration, or "?" when it is undefined, then moves it to 604,800,000 ms
     * past the current clock time.
     */
    private final void updateLandscapeFileTimestamp(LandscapeInfo info) {
        long filesExpirationGmt = info.getFilesExpirationGmt();
        String id = info.getId();
        Logger.log("PhotoLandscape.onManifestLoad(), id=" + id + ", lastUsed=" + (Clock.isUndefined(filesExpirationGmt) ? "?" : Clock.formatTime(filesExpirationGmt) + " GMT"));

        // one week
        info.setFilesExpirationGmt(Clock.now() + 604800000L);
    }

    @Override
    protected void doContributePreloadTask(ParentTask parent) {
        final ParentTask newPreloadTask = new ParentTask();
        Task2 loadTask = new BuilderTask(AndroidApp.Companion.getInstance().threadController, new TaskBuilder() {
            @Override
            public Task2 build() {
                return createMainPreloadTask();
            }
        });
        loadTask.onFinishCallback = glAfterMainPreloadFinish;
        newPreloadTask.add(loadTask);
        newPreloadTask.setName("PhotoLandscape.myLoadTask, uri=" + getUrl());
        // Reports the start of content loading with the preload task itself, not the TimedTask
        // that wraps it.
        newPreloadTask.onStartSignal.subscribe(new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent event) {
                contentLoadTaskStart(newPreloadTask);
            }
        });
        // The preload is wrapped in a TimedTask with 2000 ms and queued "successive" in the
        // parent. The second setName replaces the name set above.
        parent.add(new TimedTask(2000L, newPreloadTask), false, "successive");
        newPreloadTask.setName("PhotoLandscape.myPreloadTask, uri=" + getUrl());
        // Stored last; the callbacks read it only once the task runs.
        preloadTask = newPreloadTask;
    }

    @Override
    protected void doDispose() {
        Task2 task = preloadTask;
        if (task != null) {
            if (!task.isFinished()) task.cancel();
            preloadTask = null;
        }
        super.doDispose();
    }

    @Override
    protected void doInit() {
        viewsController.init();
    }

    public final Uri getUrl() {
        return url;
    }

    public final boolean isManifestLoaded() {
        return isManifestLoaded;
    }

    public final void setUrl(Uri url) {
        this.url = url;
    }

    @Override
    public String toString() {
        LandscapeInfo info = getInfo();
        if (info != null && info.getManifest().getName() != null) {
            String name = info.getManifest().getName();
            return name;
        }
        Uri landscapeUrl = url;
        return landscapeUrl != null ? String.valueOf(landscapeUrl) : super.toString();
    }

    public static final String parseShortId(String url) {
        return Companion.parseShortId(url);
    }

    public static final class Companion {
        private Companion() {
        }

        public final String parseShortId(String url) {
            Uri uri = Uri.parse(url);
            return parseShortId(uri);
        }

        /**
         * Returns the second path segment. For example, a URI with path "/a/b/c" has segments [a,
         * b, c] and yields "b"; fewer than two segments throws a RuntimeException that includes
         * the URI.
         */
        public final String parseShortId(Uri url) {
            List pathSegments = url.getPathSegments();
            if(pathSegments.size() < 2) {
                throw new RuntimeException("pathSegments.size() is less than 2, url: " + url);
            }
            else {
                Object shortId = pathSegments.get(1);
                return (String)shortId;
            }
        }
    }
}
