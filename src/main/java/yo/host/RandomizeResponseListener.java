/*
 * Handles the server's randomize reply by reading the landscape short id from the id field of the
 * JSON object and passing it to the worker's duplicate check. A failed request does nothing beyond
 * logging.
 */
package yo.host;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;

import rs.lib.mp.Logger;
import rs.lib.mp.RsError;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

public final class RandomizeResponseListener implements Task2.OnFinishCallback {
    final JsonDownloadTask task;
    final DownloadRandomLandscapeWorker worker;

    RandomizeResponseListener(JsonDownloadTask task, DownloadRandomLandscapeWorker worker) {
        this.task = task;
        this.worker = worker;
    }

    @Override
    public void onFinish(TaskEvent e) {
        Logger.logInfo("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer.onFinishCallback(), success=" + this.task.isSuccess());
        if (this.task.isSuccess()) {
            JsonElement json = this.task.getJson();
            if (json == null) {
                // A successful task with no JSON is treated as a bug and throws.
                throw new IllegalStateException("Required value was null.");
            } else {
                // The reply must be a JSON object. A missing id finishes the whole composite task
                // with an error instead of going on.
                String shortId = JsonUtils.getString(JsonElementKt.getJsonObject(json), "id");
                if (shortId == null) {
                    DownloadRandomLandscapeWorker.getCompositeTask(this.worker).errorFinish(new RsError("error", "shortId is null"));
                } else {
                    DownloadRandomLandscapeWorker.onShortIdReady(this.worker, shortId);
                }
            }
        }
    }
}
