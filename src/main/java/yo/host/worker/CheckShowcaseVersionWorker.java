/*
 * Refreshes the landscape showcase in the background and, after a successful refresh, may start
 * CheckNewLandscapesWorker. enqueue registers a periodic work named "showcase" that needs a
 * network connection and repeats every 25 hours, or every 60 minutes when Flags.debug is set. It
 * uses KEEP so that an existing schedule stays, while scheduleRetry puts a delayed one-time run
 * under the same name. Once startWorkAsync is called, the host loads and checkForUpdates asks the
 * repository to load the showcase and waits for one finish event. onShowcaseLoaded then turns the
 * task's outcome into the work result.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import yo.host.worker.MainThreadExecutor;
import lib.android.AndroidLogger;
import rs.lib.mp.Flags;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.Clock;

import yo.host.Host;
import yo.host.prefs.HostPrefs;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.repository.YoRepository;

public class CheckShowcaseVersionWorker extends ListenableWorker {

    public CheckShowcaseVersionWorker(Context activity, WorkerParameters params) {
        super(activity, params);
    }

    public static void enqueue(Context context) {
        AndroidLogger.debug("CheckShowcaseVersionWorker", "enqueue");
        long REPEAT_PERIOD = Flags.debug ? 60 : 25;
        TimeUnit REPEAT_UNIT = Flags.debug ? TimeUnit.MINUTES : TimeUnit.HOURS;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, REPEAT_PERIOD, REPEAT_UNIT)
                .addTag("showcase")
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(context).enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, work);
    }

    /**
     * Shares the unique name with the periodic request, so REPLACE cancels whatever work holds
     * "showcase" before this one-time run is added with a delay of millis milliseconds.
     */
    public static void scheduleRetry(long millis, Context context) {
        WorkManager instanceWorkManager = WorkManager.getInstance(context);
        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class)
                .setInitialDelay(millis, TimeUnit.MILLISECONDS)
                .build();
        instanceWorkManager.beginUniqueWork("showcase", ExistingWorkPolicy.REPLACE, worker).enqueue();
    }

    /**
     * A cancelled task leaves the completer unset. A task with an error asks WorkManager to retry;
     * otherwise the new-landscapes check may be enqueued before success is reported.
     */
    private void onShowcaseLoaded(CallbackToFutureAdapter.Completer completer, Task2 task) {
        if (task.isCancelled()) {
            return;
        }
        AndroidLogger.debug("CheckShowcaseVersionWorker", "doCheckForUpdates: finished task.getError()...\n" + task.getError());
        if (task.getError() != null) {
            completer.set(ListenableWorker.Result.retry());
            return;
        }
        scheduleNewLandscapesCheck();
        completer.set(ListenableWorker.Result.success());
    }

    private void runCheck(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        checkForUpdates(completer);
    }

    private Object postCheck(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        Host.getInstance().startLoad(() -> runCheck(completer));
        return this;
    }

    public Object startWorkAsync(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        postCheck(completer);
        return this;
    }

    private void onFutureDone(ListenableFuture<Result> future) {
        if (future.isCancelled()) {
            onWorkerCancelled();
        }
    }

    private void onWorkerCancelled() {
        AndroidLogger.debug("CheckShowcaseVersionWorker", "onWorkerCancel");
    }

    private void checkForUpdates(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        AndroidLogger.debug("CheckShowcaseVersionWorker", "checkForUpdates: ...");
        LandscapeShowcaseRepository repository = YoRepository.INSTANCE.getShowcaseRepository();
        // While a load is already running, this run reports success at once instead of waiting for
        // that load.
        if (repository.isShowcaseLoading()) {
            AndroidLogger.debug("CheckShowcaseVersionWorker", "Task is already running");
            completer.set(ListenableWorker.Result.success());
            return;
        }
        repository.requestLoadShowcaseTask(true);
        // The one-shot listener handles a single finish event and carries the completer captured
        // for this run.
        repository.onShowcaseLoadFinished.once((e) -> {
            onShowcaseLoaded(completer, (Task2) e);
            return null;
        });
    }

    /**
     * Enqueues CheckNewLandscapesWorker only when no notification is already pending and the
     * stored check time has been reached.
     */
    private void scheduleNewLandscapesCheck() {
        boolean found = HostPrefs.getBool("new_landscapes_notification_pending", false);
        if (found)
        {
            return;
        }

        long thresholdGmt = HostPrefs.getLong("new_landscapes_check_gmt", 0);
        long gmt = Clock.getGmt();

        // A zero value means no time has been stored yet. The first pass stores now plus
        // checkPeriodMs, so in the normal case it then waits a full period.
        if (thresholdGmt == 0) {
            thresholdGmt = gmt + HostPrefs.checkPeriodMs;
            HostPrefs.putLong("new_landscapes_check_gmt", thresholdGmt);
        }
        // In debug builds, or when HostPrefs.getVersion() is below 644, the bound is gmt itself;
        // gmt < gmt is false, so the check is always enqueued. Otherwise, with a stored time of
        // 1000, gmt 900 returns here and gmt 1000 or later enqueues.
        if (gmt < (Flags.debug || HostPrefs.getVersion() < 644 ? gmt : thresholdGmt)) {
            return;
        }

        CheckNewLandscapesWorker.enqueue(getApplicationContext());
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        AndroidLogger.debug("CheckShowcaseVersionWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> result = CallbackToFutureAdapter.getFuture(new ShowcaseVersionResolver(this));
        // Runs on the main-thread executor and only logs when the future ended cancelled.
        result.addListener(() -> onFutureDone(result), MainThreadExecutor.Companion.getInstance());
        return result;
    }
}
