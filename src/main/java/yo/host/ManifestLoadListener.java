/*
 * Handles the end of the manifest disk load. A failure is only logged, with its error and cancel
 * state, while a success hands the manifest to the worker, which queues the image downloads. A
 * successful task with a null result throws IllegalStateException.
 */
package yo.host;

import rs.lib.mp.Logger;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.lib.gl.stage.landscape.LandscapeManifestDiskLoadTask;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;

public final class ManifestLoadListener implements LibEventListener<LibEvent> {
    final LandscapeManifestDiskLoadTask task;
    final DownloadRandomLandscapeWorker worker;

    ManifestLoadListener(LandscapeManifestDiskLoadTask task, DownloadRandomLandscapeWorker worker) {
        this.task = task;
        this.worker = worker;
    }

    @Override
    public void onEvent(LibEvent e) {
        if (!this.task.isSuccess()) {
            // No further step is added here, so the job's outcome is left to the ParentTask.
            Logger.logInfo("onManifestLoadDone(), error=" + this.task.getError() + ", isCancelled=" + this.task.isCancelled());
        } else {
            LandscapeManifest manifest = this.task.getResult();
            if (manifest == null) {
                throw new IllegalStateException("Required value was null.");
            } else {
                DownloadRandomLandscapeWorker.onManifestLoaded(this.worker, manifest);
            }
        }
    }
}
