/*
 * Checks whether the server holds a newer manifest for a remote landscape and, if it does, flags
 * the local landscape for redownload. Initialization rejects non-remote ids, then adds a JSON
 * download of the manifest as a child task. The download's finish callback compares the server
 * version with the version of the locally stored manifest.
 */
package yo.lib.gl.stage.landscape;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.task.ParentTask;

import app.landscape.region.LandscapeUrls;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;

public class CheckLandscapeServerVersionTask extends ParentTask {
    private String landscapeId;

    public CheckLandscapeServerVersionTask (String landscapeId) {
        this.landscapeId = landscapeId;
    }

    private void loadManifest() {
        String url = LandscapeUrls.getFileUrl(PhotoLandscape.parseShortId(landscapeId),
                "landscape.ywlj");
        JsonDownloadTask downloadTask = new JsonDownloadTask(url);
        // A failed download ends silently, and the landscape is left unflagged.
        downloadTask.onFinishCallback = (e) -> {
            if (!downloadTask.isSuccess()) return;
            this.onManifestJsonReady(downloadTask.getJsonObject());
        };

        this.add(downloadTask, false, "successive");
    }

    private void onManifestJsonReady(JsonObject json) {
        // A manifest without a version key counts as version 1.
        int version = JsonUtils.getInt(json, "version", 1);
        LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
        LandscapeManifest manifest = info.getManifest();
        if (manifest == null) {
            if (info.getManifest() == null) {
                CrashReporter.setStringKey("landscapeId", landscapeId);
                CrashReporter.logException(new IllegalStateException("CheckLandscapeServerVersionTask, info.getManifest() is null"));
                return;
            }
        }
        // Only a strictly newer server version triggers a redownload: a local version of 2 against
        // a server version of 3 sets the flag, while equal versions do not.
        if (manifest.getVersion() < version) {
            info.setRedownloadPending(true);
            info.apply();
        }
    }

    @Override
    protected void doInit() {
        super.doInit();
        // The id is attached to crash reports before throwing, so the failing landscape can be
        // identified.
        if (!LandscapeInfo.isRemote(landscapeId)) {
            CrashReporter.setStringKey("landscapeId", landscapeId);
            throw new IllegalStateException("Only remote landscapes expected");
        }
        loadManifest();
    }

    public String getLandscapeId() {
        return landscapeId;
    }
}
