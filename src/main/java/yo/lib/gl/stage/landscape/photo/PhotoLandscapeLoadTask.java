/*
 * Loads one photo landscape for a landscape context and a URI. doInit creates the PhotoLandscape
 * with a default info and runs its preload as a non-progressable child task; doFinish disposes the
 * landscape when the load is cancelled.
 */
package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import rs.lib.mp.device2.DeviceMetrics;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import app.landscape.region.context.LandscapeContext;

import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest;

public final class PhotoLandscapeLoadTask extends LandscapeLoadTask {
    private final Uri url;

    public PhotoLandscapeLoadTask(LandscapeContext context, Uri url) {
        super(context, url.toString());
        // The constructor must be called on the stage's thread; checkThread is called before
        // anything else is stored.
        context.getStage().getThreadController().checkThread();
        this.url = url;
        setName("PhotoLandscapeLoadTask, uri:" + url);
    }

    /**
     * Creates an info whose id is the URI string. Its default view wants sky and is 1024 x 768
     * scaled by screen density and truncated to int; for example, density 1.5 gives 1536 x 1152.
     */
    private final LandscapeInfo createCleanInfo() {
        float density = DeviceMetrics.getScreenDensity();
        String id = url.toString();
        LandscapeInfo info = new LandscapeInfo(id);
        LandscapeManifest manifest = new LandscapeManifest();
        LandscapeViewManifest defaultView = manifest.getDefaultView();
        defaultView.setWantSky(true);
        defaultView.setWidth((int)(1024.0f * density));
        defaultView.setHeight((int)(768.0f * density));
        info.setManifest(manifest);
        return info;
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        if (this.isCancelled()) {
            // A cancelled load disposes the landscape so it does not stay alive unused.
            this.getLandscape().dispose();
        }

    }

    @Override
    protected void doInit() {
        super.doInit();
        PhotoLandscape landscape = new PhotoLandscape(url);
        LandscapeInfo info = createCleanInfo();
        landscape.init(this.context, info);
        Task2 preloadTask = landscape.createPreloadTask();
        // The preload is excluded from this task's progress.
        preloadTask.setProgressable(false);
        this.add(preloadTask, false);
        // The landscape is attached only after its preload has been added as a child.
        this.setLandscape(landscape);
    }
}
