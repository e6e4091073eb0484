/*
 * Runs as a ThreadTask and asks Firebase Remote Config to load default values from an XML
 * resource. doRun returns as soon as the request is issued. The result arrives later in the
 * completion listener, which only reports failures to CrashReporter.
 */
package yo.host.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.task.ThreadTask;

public final class RemoteConfigDefaultsTask extends ThreadTask {
    private static final void logIfFailed(Task task1) {
        Intrinsics.checkNotNullParameter(task1, "task1");
        boolean successful = task1.isSuccessful();
        // A successful completion needs no further action.
        if (successful) return;
        CrashReporter.Companion.logException((new IllegalStateException("Remote config fetch failed")));
    }

    @Override
    public void doRun() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        Intrinsics.checkNotNullExpressionValue(config, "getInstance()");
        Task task = config.setDefaultsAsync(this.xmlResourceId);
        Intrinsics.checkNotNullExpressionValue(task, "config.setDefaultsAsync(\n            xmlResourceId\n        )");
        task.addOnCompleteListener((result) -> {
            logIfFailed(result);
        });
    }

    /**
     * Resource id of the XML defaults, fixed at construction and read in doRun.
     */
    private final int xmlResourceId;

    public RemoteConfigDefaultsTask(int xmlResourceId) {
        this.xmlResourceId = xmlResourceId;
    }
}
