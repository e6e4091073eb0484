/*
 * Shows a landscape's season as a sprite tree, loaded either from app assets or, when
 * fileResidence is 2, downloaded from the appdata server into app storage. The id from
 * resolveSeasonId drives one load at a time, held in mySeasonLoadTask together with
 * myLoadingSeasonId. The finish callback clears both, swaps in the new tree and attaches it again
 * if the book is attached. While no season is shown, a land-role book covers the area below the
 * sky horizon with a stub that is removed when the season fades in. Preload, attach, season
 * changes and GL context restores all start or reuse that load, and a half-day tick marks the
 * current season file as used on a background executor.
 */
package yo.lib.gl.stage.landscape.parts;

import android.content.Context;

import java.io.File;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.util.PathUtils;
import lib.android.system.settings.LocationSettingsNavigator;
import app.load.spritetree.SpriteTreeDownloadTask2;
import lib.android.task.TimeoutTask;

import app.client.render.core.landscape.scene.Landscape2;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;
import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.RendererObject;
import rs.lib.mp.display.Renderer;
import rs.lib.mp.display.SpriteTree;
import rs.lib.mp.display.SpriteTreeDiskLoadTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Timer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeStubOfSky;
import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.repository.YoRepository;
import yo.host.prefs.ServerUrlPrefs;
import yo.lib.model.server.AppdataServer;
import yo.lib.mp.model.location.season.SeasonMap;

public class SpriteTreeSeasonBook extends SeasonBook {
    /**
     * Named values of fileResidence; createSeasonLoadTask accepts only 1 and 2 and throws on any
     * other value.
     */
    public static final int RESIDENCE_ASSETS = 1;
    public static final int RESIDENCE_SERVER = 2;
    /**
     * Set by the start signal and cleared by the finish callback; a finish without a recorded
     * start is only logged.
     */
    private boolean mySeasonLoadStarted = false;
    private Timer mySeasonFadeInTimer;
    /**
     * Alpha of the season container, from 0 up to 1, clamped at 1 by onFadeTick.
     */
    private float mySeasonAlpha;

    /**
     * 1 - assets, assetsDir, default,
     * 2 - server, serverPath
     */
    public int fileResidence = 1;
    /**
     * Passed to the download task and used only when fileResidence is 2.
     */
    public int fileVersionIndex = 0;
    /**
     * Folder name shared by the server URL, the local download folder and the usage-tracking path;
     * set by setServerResidenceForNativeLandscape.
     */
    public String serverPath = null;
    protected boolean seasonAttached;
    /**
     * Tree of the season shown or ready to show; disposed here when a newer tree replaces it and
     * on dispose.
     */
    protected SpriteTree mySeasonSpriteTree;
    /**
     * The one season load in flight; it is set together with myLoadingSeasonId when a load is
     * created, and onFinish2 clears both together.
     */
    private RendererObject mySeasonLoadTask;
    private LandscapeStubOfSky myLandscapeStub;
    protected boolean myIsLandRole = true;
    private String myLoadingSeasonId = null;
    /**
     * Set when the GL context is restored while the book is detached, so that doAttach reloads the
     * season on the next attach.
     */
    private boolean myGlContextRestorePending = false;
    private LibEventListener onGlContextRestored = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent __e) {
            if (isAttached) {
                reloadSeason();
            } else {
                myGlContextRestorePending = true;
            }
        }
    };
    private LibEventListener onSeasonLoadStart = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            // Recorded even after disposal, so the finish callback does not log a missing start.
            mySeasonLoadStarted = true;
            if (isDisposed) {
                Logger.warn("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed");
                return;
            }

            landscape.notifyOnSeasonLoadStart();
        }
    };
    private Task2.OnFinishCallback onSeasonLoadFinish = new Task2.OnFinishCallback() {
        @Override
        public void onFinish(TaskEvent e) {
            RendererObject task = (RendererObject)e.getTask();
            if (!mySeasonLoadStarted) {
                Logger.info("Season load start is not recorded, myPath=" + path);
            }

            mySeasonLoadStarted = false;
            // onFinish2 runs before the landscape is notified, so on success the new season is
            // already in place when listeners hear of the finish.
            this.onFinish2();
            Landscape2 landscape = SpriteTreeSeasonBook.this.landscape;
            if (landscape == null) {
                String message = "myLandscape is null, isDisposed()=" + isDisposed + ", isAttached=" + isAttached + ", this=" + this + ", myPath=" + path + ", mySeasonLoadTask=" + mySeasonLoadTask;
                if (mySeasonLoadTask != null) {
                    message += ", mySeasonLoadTask.isCancelled()=" + mySeasonLoadTask.isCancelled() + ", mySeasonLoadTask.getError()=" + mySeasonLoadTask.getError() + ", mySeasonLoadTask.isRunning()=" + mySeasonLoadTask.isRunning();
                }
                throw new IllegalStateException(message);
            }
            landscape.notifyOnSeasonLoadFinish();
        }

        // Clears the load state first, so a failed or cancelled load leaves no task behind and a
        // later season change can start a new one. Only a successful load replaces the tree. If
        // the book is disposed, the new tree is disposed at once. Otherwise the season is
        // detached, the old tree disposed, the new tree stored with its id and, if attached,
        // attached again.
        private void onFinish2() {
            if (mySeasonLoadTask.isRunning()) throw new IllegalStateException("mySeasonLoadTask is running");
            if (!mySeasonLoadTask.isStarted()) throw new IllegalStateException("mySeasonLoadTask was not started");
            if (myLoadingSeasonId == null) throw new IllegalStateException("SeasonBook, myLoadingSeasonId is null, skipped, this=" + this);

            RendererObject task = mySeasonLoadTask;
            String loadedSeasonId = myLoadingSeasonId;
            mySeasonLoadTask.onStartSignal.removeListener(onSeasonLoadStart);
            mySeasonLoadTask.onFinishCallback = null;
            mySeasonLoadTask = null;
            myLoadingSeasonId = null;
            if (!task.isSuccess()) {
                return;
            }

            if (SpriteTreeSeasonBook.this.isDisposed) {
                task.helper.dispose();
                return;
            }

            // Taking the old root off dob comes before the old tree is disposed.
            if (isAttached) detachSeason();

            SpriteTree oldSeason = mySeasonSpriteTree;
            if(oldSeason != null) {
                oldSeason.dispose();
            }
            mySeasonSpriteTree = task.helper;
            if(mySeasonSpriteTree == null) throw new IllegalStateException("spriteTree is null, loadedSeasonId=" + loadedSeasonId + ", landscape=" + landscape.getInfo().getId() + ", task.error=" + task.getError());
            seasonId = loadedSeasonId;

            if (isAttached) attachSeason();
        }
    };
    private LibEventListener onFadeTick = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent __e) {
            // The season fades in over 600 ms
            mySeasonAlpha += mySeasonFadeInTimer.getDelta() / 600.0F;
            // When alpha passes 1 it is clamped, the timer is stopped and dropped, and any stub is
            // removed because the season is now fully shown.
            if (mySeasonAlpha > 1.0F) {
                mySeasonAlpha = 1.0F;
                // If each tick's delta is 16, alpha grows by about 0.027 per tick and passes 1 on
                // the 38th tick.
                mySeasonFadeInTimer.stop();
                mySeasonFadeInTimer.dispatcher.removeListener(this);
                mySeasonFadeInTimer = null;
                if (myLandscapeStub != null) detachLandscapeStub();
            }

            reflectSeasonAlpha();
        }
    };

    public SpriteTreeSeasonBook(String path) {
        super(path);
    }

    public SpriteTreeSeasonBook(String path, String name) {
        super(path, name);
    }

    /**
     * Throws if a stub already exists. The stub spans the view's width, from one vector-scaled
     * unit above the sky horizon to the bottom. Example: view height 1000, horizon 600, vector
     * scale 2 give y 598 and height 400.
     */
    private void attachLandscapeStub() {
        if (myLandscapeStub != null) throw new RuntimeException("myLandscapeStub is not null");

        myLandscapeStub = new LandscapeStubOfSky(this.getView());
        int horizon = this.getView().getSkyHorizonLevel();
        ((DisplayObjectContainer) dob).addChild(myLandscapeStub);
        myLandscapeStub.setY((float)horizon - 1.0F * this.getVectorScale());
        myLandscapeStub.setWidth(this.getView().getWidth());
        myLandscapeStub.setHeight(this.getView().getHeight() - (float)horizon);
    }

    /**
     * The season root becomes the book's container, which detachSeason and reflectSeasonAlpha
     * later read back as customContainer. A fade-in runs only while the stub is present; otherwise
     * alpha is left unchanged.
     */
    private void attachSeason() {
        seasonAttached = true;
        DisplayObjectContainer season = mySeasonSpriteTree.getRoot();
        ((DisplayObjectContainer) dob).addChild(season);
        if (season == null) throw new NullPointerException("season is null");
        this.setContainer(season);
        if (myLandscapeStub != null) this.fadeInSeason();
        doAfterAttachSeason();
    }

    private RendererObject createAssetsLoadTask(Renderer renderer, String seasonId) {
        String url = this.resolveAssetsUrlForSeasonId(seasonId);
        if (url == null) {
            throw new RuntimeException("createSeasonLoadTask(), url is null, seasonId=" + seasonId);
        } else {
            return new SpriteTreeDiskLoadTask((GlStageRenderer) renderer, url, 4);
        }
    }

    /**
     * Downloads from <server>/landscape/<serverPath> into appdata/landscape/<serverPath> under the
     * app's files dir; the file given to setFile lies under the same subDir below
     * LocationSettingsNavigator's base dir. When the task reports ready, the season's relative
     * path is marked as used, and its start is announced to the landscape.
     */
    private RendererObject createDownloadTask(Renderer renderer, String seasonId) {
        SpriteTreeDownloadTask2 task2;

        Context context = AndroidApp.getInstance().getContext();
        // The server folder and the local folder both end with serverPath.
        // The app's server URL setting, when set, stands for the appdata server.
        String serverBase = ServerUrlPrefs.getServerUrl();
        String serverUrl = (serverBase == null ? "http://appdata.skyapp.example" : serverBase) + "/landscape/" + this.serverPath;

        String seasonRelativePath = AppdataServer.buildRelativePathForLandscapeResource(this.serverPath + "/" + seasonId);
        String subDir = "appdata/landscape/" + this.serverPath;
        File destDir = new File(context.getFilesDir(), subDir);
        SpriteTreeDownloadTask2 task = new SpriteTreeDownloadTask2(seasonId, this.fileVersionIndex, (GlStageRenderer) renderer, destDir, serverUrl, 4);
        task.setFile(new File(LocationSettingsNavigator.getBaseDir(context), subDir));
        // Calls mainMarkUsedFiles directly, skipping the isDisposed check that runMarkUsedFiles
        // adds.
        task.ready.add(o -> mainMarkUsedFiles(seasonRelativePath));

        task2 = task;
        task.onStartSignal.add(e -> getLandscape().contentLoadTaskStart(task2));
        return task2;
    }

    /**
     * Both kinds of task get the same start listener and finish callback, so the rest of the book
     * treats them alike.
     */
    private RendererObject createSeasonLoadTask(Renderer renderer, String seasonId) {
        RendererObject task;
        if (this.fileResidence == 2) {
            task = this.createDownloadTask(renderer, seasonId);
        } else {
            if (this.fileResidence != 1) {
                throw new IllegalStateException("Unexpected fileResidence=" + this.fileResidence);
            }

            task = this.createAssetsLoadTask(renderer, seasonId);
        }

        task.onStartSignal.addListener(this.onSeasonLoadStart);
        task.onFinishCallback = this.onSeasonLoadFinish;

        return task;
    }

    /**
     * Requires a stub; every caller checks myLandscapeStub first.
     */
    private void detachLandscapeStub() {
        ((DisplayObjectContainer) dob).removeChild(myLandscapeStub);
        myLandscapeStub.dispose();
        myLandscapeStub = null;
    }

    /**
     * Stops any fade in progress, leaving alpha where it stopped, and takes the season root off
     * dob only while it is still dob's child. An empty container then replaces the root as the
     * book's container.
     */
    private void detachSeason() {
        seasonAttached = false;
        this.doBeforeDetachSeason();
        if (mySeasonFadeInTimer != null) {
            mySeasonFadeInTimer.stop();
            mySeasonFadeInTimer.dispatcher.removeListener(onFadeTick);
            mySeasonFadeInTimer = null;
        }

        if(customContainer != null && customContainer.parent == dob) {
            ((DisplayObjectContainer) dob).removeChild(customContainer);
        }

        setContainer(new DisplayObjectContainer());
    }

    /**
     * Valid only while attached with a loaded tree; each failed check throws RuntimeException.
     */
    @Override
    public DisplayObject buildDobForKey(String name) {
        if (!isAttached) throw new RuntimeException("SeasonBook is not attached");
        if (mySeasonSpriteTree == null) throw new RuntimeException("myCurrentSpriteTree is null, name=" + name + ", seasonBook is attached");
        DisplayObject dob = mySeasonSpriteTree.buildDobForKey(name);
        return dob;
    }

    /**
     * The last path segment must be a season id listed in SeasonMap; for "a/b/c" the checked name
     * is "c". On a mismatch, the name and path are put on the crash report before throwing.
     * Otherwise the repository marks usage with the landscape expiration age, or with a fixed age
     * in debug builds.
     */
    private void mainMarkUsedFiles(String relativePath) {
        int slashIndex = relativePath.lastIndexOf("/");
        if (slashIndex == -1) {
            throw new IllegalStateException("slash missing in path");
        } else {
            String name = relativePath.substring(slashIndex + 1);
            if (!SeasonMap.seasonIds.contains(name)) {
                CrashReporter.setStringKey("season", name);
                CrashReporter.setStringKey("filePath", relativePath);
                throw new IllegalStateException("File name is not a season");
            } else {
                long age = AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS;
                if (Flags.isDebug) {
                    age = 43200000L;
                }

                YoRepository.INSTANCE.getAppDataRepository().markFileUsage(relativePath, age);
            }
        }
    }

    /**
     * Skipped until a season has loaded; the marking runs on AndroidApp's executor through
     * MarkUsedFilesAction.
     */
    private void markUsedFiles() {
        if (seasonId != null) {
            String relativePath = AppdataServer.buildRelativePathForLandscapeResource(this.serverPath + "/" + seasonId);
            AndroidApp.getInstance().executor.execute(new MarkUsedFilesAction(this, relativePath));
        }
    }

    private void reflectSeasonAlpha() {
        customContainer.setAlpha(mySeasonAlpha);
    }

    /**
     * Reloads unconditionally after a GL context restore. It drops the shown season, puts up the
     * stub for land-role books, cancels any load in flight and starts a fresh load even when the
     * season id is unchanged.
     */
    private void reloadSeason() {
        GlStageRenderer renderer = this.getRenderer();
        if(customContainer != null) this.detachSeason();
        if (myLandscapeStub == null && myIsLandRole) this.attachLandscapeStub();
        if(mySeasonLoadTask != null) mySeasonLoadTask.cancel();

        String seasonId = this.resolveSeasonId();
        mySeasonLoadTask = this.createSeasonLoadTask(renderer, seasonId);
        myLoadingSeasonId = seasonId;
        mySeasonLoadTask.start();
    }

    private String resolveAssetsUrlForSeasonId(String seasonId) {
        String locAssetsDir = this.getLandscape().assetsDir;
        String fullDirName = this.assetsDir != null ? this.assetsDir: locAssetsDir;
        String url = "assets://" + fullDirName + "/" + seasonId;
        return url;
    }

    /**
     * In-flight load for the resolved id: keep it. In-flight load for another id: cancel it.
     * Resolved id already shown: start nothing. Otherwise start a load. Example: A shown, B
     * loading, A resolved: the B load is cancelled and no new load starts.
     */
    private void updateSeasonLoading() {
        String seasonId = this.resolveSeasonId();
        if (this.myLoadingSeasonId != null) {
            if (PathUtils.isSamePath(this.myLoadingSeasonId, seasonId)) {
                return;
            }
            mySeasonLoadTask.cancel();
            mySeasonLoadTask = null;
        }

        // Nothing to load when the current season is already shown
        if (PathUtils.isSamePath(this.seasonId, seasonId)) {
            return;
        }

        GlStageRenderer renderer = this.getRenderer();
        if (mySeasonLoadTask != null) throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + seasonId);
        mySeasonLoadTask = this.createSeasonLoadTask(renderer, seasonId);
        myLoadingSeasonId = seasonId;
        mySeasonLoadTask.start();
    }

    /**
     * Must be called before a season task is built, because createSeasonLoadTask reads these
     * fields at that moment.
     */
    public void setServerResidenceForNativeLandscape(Landscape landscape, int fileVersionIndex) {
        this.fileResidence = 2;
        this.serverPath = AppdataServer.resolveNativeLandscapePath(landscape.getInfo().getId());
        this.fileVersionIndex = fileVersionIndex;
    }

    @Override
    public boolean getHasCustomContainer() {
        return customContainer != null;
    }

    @Override
    protected void doInit() {
        // The same listener is removed again in doDispose.
        this.getRenderer().eventDispatcher.addListener(this.onGlContextRestored);
    }

    /**
     * Builds the first season load for the landscape's preload, wrapped in a TimeoutTask given
     * 2000L. The inner task keeps its own finish callback, so the tree is still stored when it
     * finishes. Throws if no season id resolves or if a load is already set.
     */
    @Override
    protected Task2 doCreatePreloadTask() {
        GlStageRenderer renderer = this.getRenderer();
        String seasonId = this.resolveSeasonId();
        if (seasonId == null) throw new RuntimeException("seasonId is null, momentModel...\n" + this.getContext().momentModel);
        if(mySeasonLoadTask != null) throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + seasonId);
        mySeasonLoadTask = this.createSeasonLoadTask(renderer, seasonId);
        myLoadingSeasonId = seasonId;
        Task2 task2 = new TimeoutTask(2000L, mySeasonLoadTask);
        task2.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask");
        return task2;
    }

    @Override
    protected void doAttach() {
        // A GL restore while detached leads to a reload. With no tree yet, land-role books show
        // the stub while the load fills in. With a tree, it is attached and then checked against
        // the current season in case the season changed meanwhile.
        if(myGlContextRestorePending) {
            myGlContextRestorePending = false;
            this.reloadSeason();
        } else if (mySeasonSpriteTree == null) {
            if (myIsLandRole) this.attachLandscapeStub();
        } else {
            if (mySeasonSpriteTree.getRoot() == null) throw new RuntimeException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, mySeasonId=" + seasonId + ", path=" + path);
            this.attachSeason();
            this.updateSeasonLoading();
        }
    }

    @Override
    protected void doDetach() {
        // The stub is removed before the season; doAttach rebuilds both.
        if (myLandscapeStub != null) this.detachLandscapeStub();
        this.detachSeason();
    }

    @Override
    protected void doDispose() {
        this.getRenderer().eventDispatcher.removeListener(this.onGlContextRestored);
        // A running load is cancelled; one not running only loses its start listener and finish
        // callback. The shown tree and any fade timer are released before the base dispose.
        if (mySeasonLoadTask != null) {
            Logger.debug("mySeasonLoadTask.isRunning()=" + mySeasonLoadTask.isRunning());
            if(mySeasonLoadTask.isRunning()) {
                mySeasonLoadTask.cancel();
            } else {
                mySeasonLoadTask.onStartSignal.removeListener(this.onSeasonLoadStart);
                mySeasonLoadTask.onFinishCallback = null;
            }
            mySeasonLoadTask = null;
        }

        if (mySeasonSpriteTree != null) {
            mySeasonSpriteTree.dispose();
            mySeasonSpriteTree = null;
        }

        if (mySeasonFadeInTimer != null) {
            mySeasonFadeInTimer.stop();
            mySeasonFadeInTimer.dispatcher.removeListener(onFadeTick);
            mySeasonFadeInTimer = null;
        }

        super.doDispose();
    }

    @Override
    protected void doPossibleSeasonChange() {
        this.updateSeasonLoading();
    }

    /**
     * Refreshes the usage mark for the current season file every half-day tick.
     */
    @Override
    protected void doHalfDayTick() {
        this.markUsedFiles();
    }

    /**
     * Entry point used by MarkUsedFilesAction on the executor; it does nothing once the book is
     * disposed.
     */
    public void runMarkUsedFiles(String path) {
        if (!isDisposed) mainMarkUsedFiles(path);
    }

    /**
     * When the stage renderer reports isSupported, the stub is removed and the season shows at
     * full alpha at once. Otherwise alpha starts at 0 and a Timer with period 16L drives
     * onFadeTick, which removes the stub at the end. If a timer already exists, an error is logged
     * and a new timer is created anyway.
     */
    public void fadeInSeason() {
        if (this.landscape.getStage().getRenderer().isSupported()) {
            if (this.myLandscapeStub != null) {
                this.detachLandscapeStub();
            }

            this.mySeasonAlpha = 1.0F;
            this.reflectSeasonAlpha();
        } else {
            this.mySeasonAlpha = 0.0F;
            this.reflectSeasonAlpha();
            if (this.mySeasonFadeInTimer != null) {
                Logger.error("mySeasonFadeInTimer != null");
            }

            this.mySeasonFadeInTimer = new Timer(16L);
            this.mySeasonFadeInTimer.dispatcher.addListener(this.onFadeTick);
            this.mySeasonFadeInTimer.start();
        }
    }

    /**
     * Subclass hook called after the season root is on dob and set as the container.
     */
    protected void doAfterAttachSeason() {
    }

    /**
     * Subclass hook called first in detachSeason, while the season root is still on dob.
     */
    protected void doBeforeDetachSeason() {
    }
}
