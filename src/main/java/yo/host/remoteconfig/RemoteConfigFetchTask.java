/*
 * Wraps a Firebase Remote Config fetch in a Task2. doStart issues the fetch, and the completion
 * listener ends this task with done on success, or logs and calls errorFinish on failure. Fetching
 * only downloads values; activating them is a separate call.
 */
package yo.host.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.RsError;
import rs.lib.mp.task.Task2;
import rs.lib.mp.Logger;

public final class RemoteConfigFetchTask extends Task2 {
    private static final void onFetchComplete(RemoteConfigFetchTask fetchTask, Task firebaseTask) {
        Intrinsics.checkNotNullParameter(fetchTask, "fetchTask");
        Intrinsics.checkNotNullParameter(firebaseTask, "firebaseTask");

        boolean successful = firebaseTask.isSuccessful();
        if (successful) {
            fetchTask.done();
        } else {
            Logger.log("Remote config download failed");
            fetchTask.errorFinish(new RsError("error", "Error"));
        }
    }

    @Override
    protected void doStart() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        Intrinsics.checkNotNullExpressionValue(config, "getInstance()");
        // cacheExpiration is passed as Firebase's minimum fetch interval in seconds, so cached
        // values younger than that are reused instead of downloaded.
        Task task = config.fetch(this.cacheExpiration);
        Intrinsics.checkNotNullExpressionValue(task, "config.fetch(\n            cacheExpiration\n        )");
        task.addOnCompleteListener( (fetchTask) -> {
            onFetchComplete(this, fetchTask);
        });
    }

    /**
     * Fixed at construction and read once in doStart.
     */
    private final long cacheExpiration;

    public RemoteConfigFetchTask(long cacheExpiration) {
        this.cacheExpiration = cacheExpiration;
    }
}
