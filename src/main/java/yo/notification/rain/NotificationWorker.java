/*
 * WorkManager worker that runs a rain check through the shared RainNotificationController.
 * startWork wraps the check in a CallbackToFutureAdapter future. The future is resolved as soon as
 * the check returns, and the controller's running flag is then cleared.
 */
package yo.notification.rain;

import android.content.Context;
import android.widget.Toast;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.Logger;

import rs.lib.mp.Flags;

import yo.host.Host;

public final class NotificationWorker extends ListenableWorker {



    private final RainNotificationController controller;

    public static final Companion COMPANION = new Companion(null);

    public NotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        controller = Host.geti().getRainNotificationController();
    }

    public static final class Companion {
        private Companion() {

        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Both worker arguments are the same instance. The steps run in order: the rain check, then
     * the future resolves with success, then the running flag is cleared. The returned object only
     * serves as the future's debug tag.
     */
    private static final Object runRainCheck(NotificationWorker outer, NotificationWorker worker, CallbackToFutureAdapter.Completer<Result> completer) {
        outer.controller.checkForRain();

        completer.set(Result.success());

        outer.controller.setRunning(false);

        return worker;
    }

    @Override
    public ListenableFuture<Result> startWork() {
        Logger.info("RainCheckWorker", "startWork");

        if (Flags.debug) {
            Toast.makeText(getApplicationContext(), "Rain check ...", Toast.LENGTH_LONG).show();
        }

        final NotificationWorker worker = this;

        ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(completer -> {
            return runRainCheck(worker, worker, completer);
        });

        return future;
    }

}
