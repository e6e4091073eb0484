package yo.lib.gl.stage.landscape;

import android.net.Uri;

import java.io.File;

import kotlin.text.StringsKt;

import app.download.FileDownloadClientTask;
import app.landscape.region.LandscapeUrls;

import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;

public final class LandscapeManifestLoadTask extends ParentTask {
    private final String landscapeId;

    public LandscapeManifestLoadTask(String landscapeId) {
        this.landscapeId = landscapeId;
        // Marks the task as retryable by the user after an error; the retry work itself is done in
        // doRetry.
        setUserCanRetryAfterError(true);
    }

    /**
     * Queues a child that reads the manifest from uri. Its finish listener does nothing on
     * failure. A successful read with a null result is an error. Otherwise it passes the task's
     * own URL on, so onManifestLoaded can pick the local path from the scheme.
     */
    private final void addDiskLoadTask(Uri uri) {
        final LandscapeManifestDiskLoadTask landscapeManifestDiskLoadTask = new LandscapeManifestDiskLoadTask(uri);
        landscapeManifestDiskLoadTask.onFinishSignal.add(new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent event) {
                if (!landscapeManifestDiskLoadTask.isSuccess()) {
                    return;
                }
                LandscapeManifest result = landscapeManifestDiskLoadTask.getResult();
                if (result == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                LandscapeManifestLoadTask.this.onManifestLoaded(result, landscapeManifestDiskLoadTask.getUrl());
            }
        });
        add(landscapeManifestDiskLoadTask, false, "successive");
    }

    final void afterDownload() {
        addDiskLoadTask(this.composeLandscapeDirUrl());
    }

    private final Uri composeLandscapeDirUrl() {
        String shortId = PhotoLandscape.Companion.parseShortId(this.landscapeId);
        Uri uri = Uri.parse("file://" + new File(LandscapeUrls.getLocalPath(shortId)).getAbsolutePath());
        return uri;
    }

    /**
     * Chooses how to load the manifest. Local ids and content URLs are read in place, and any
     * other id is downloaded first. The manual flag only reaches the download child.
     */
    private final void load(boolean manual) {
        LandscapeInfo.Companion companion = LandscapeInfo.Companion;

        if(companion.isLocal(this.landscapeId)) {
            Uri url = Uri.parse(this.landscapeId);
            addDiskLoadTask(url);
            return;
        }

        if(companion.isContentUrl(this.landscapeId)) {
            Uri url = Uri.parse(this.landscapeId);
            addDiskLoadTask(url);
            return;
        }

        // Remote landscape: download the manifest into the local folder, then read it from disk
        String shortId = PhotoLandscape.Companion.parseShortId(this.landscapeId);
        // Downloads the remote "landscape.ywlj" for this short id into the same local folder that
        // composeLandscapeDirUrl points to.
        final FileDownloadClientTask fileDownloadClientTask = new FileDownloadClientTask(LandscapeUrls.getFileUrl(shortId, "landscape.ywlj"),
                new File(LandscapeUrls.getLocalPath(shortId)));
        fileDownloadClientTask.manual = manual;
        // A failed download never queues the disk read, so no manifest gets registered from a
        // missing file.
        fileDownloadClientTask.onFinishCallback = new Task2.OnFinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                if (!fileDownloadClientTask.isSuccess()) {
                    return;
                }
                LandscapeManifestLoadTask.this.afterDownload();

            }
        };
        add(fileDownloadClientTask, false, "successive");

    }

    final void onManifestLoaded(LandscapeManifest manifest, Uri uri) {
        LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(this.landscapeId);
        if (landscapeInfo == null) {
            landscapeInfo = new LandscapeInfo(this.landscapeId);
            LandscapeInfoCollection.put(landscapeInfo);
        }
        landscapeInfo.setManifest(manifest);
        if (StringsKt.equals("file", uri.getScheme(), true)) {
            String urlString = uri.toString();
            landscapeInfo.setLocalPath(StringsKt.replace(urlString, "file://", "", false));
        }
        if (StringsKt.equals("assets", uri.getScheme(), true)) {
            String urlString = uri.toString();
            landscapeInfo.setLocalPath(StringsKt.replace(urlString, "assets://", "", false));
        }
    }

    @Override
    protected void doInit() {
        super.doInit();
        load(false);
    }

    @Override
    protected void doRetry(boolean manual) {
        if (!LandscapeInfo.Companion.isLocal(this.landscapeId)) {
            String path = composeLandscapeDirUrl().getPath();
            if (path == null) {
                throw new IllegalStateException("Required value was null.");
            }
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
        load(manual);
    }

    public final String getLandscapeId() {
        return this.landscapeId;
    }
}
