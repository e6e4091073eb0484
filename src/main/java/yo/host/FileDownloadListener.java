/*
 * Moves the job from the manifest download to the manifest disk load when the landscape.ywlj
 * download succeeds. A failed download adds no next step, and a success with no file throws.
 */
package yo.host;

import java.io.File;

import app.download.FileDownloadClientTask;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

public final class FileDownloadListener implements Task2.OnFinishCallback {
    final FileDownloadClientTask task;
    final DownloadRandomLandscapeWorker worker;

    FileDownloadListener(FileDownloadClientTask task, DownloadRandomLandscapeWorker worker) {
        this.task = task;
        this.worker = worker;
    }

    @Override
    public void onFinish(TaskEvent e) {
        if (this.task.isSuccess()) {
            File file = this.task.getFile();
            if (file == null) {
                throw new IllegalStateException("Required value was null.");
            } else {
                // The manifest is then read from the folder that holds the file.
                DownloadRandomLandscapeWorker.loadManifestFile(this.worker, file);
            }
        }
    }
}
