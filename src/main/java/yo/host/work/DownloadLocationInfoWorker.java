/*
 * Runs a WorkManager job that downloads location info for a location identified by a resolved id
 * string. startWork stores the completer and waits for the host to load. onHostReady then builds a
 * GeoLocation labelled with the client item plus "_w" and starts a LocationInfoDownloadTask.
 * LocationTaskListener hands a non-cancelled finish to onTaskFinished, and TaskFinishedCallback
 * resolves the completer on the UI thread. onStopped cancels the task kept in currentTask through
 * a posted CancelCurrentTask. The Companion enqueues one unique job per resolved id.
 */
package yo.host.work;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.MpRunnable;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.task.Task2;

import yo.host.Host;
import yo.lib.mp.model.location.GeoLocation;
import yo.lib.mp.model.location.LocationInfoDownloadTask;

public final class DownloadLocationInfoWorker extends ListenableWorker {
    public static final Companion Companion = new Companion();


    /**
     * Stored by startWorkAction before the host loads; TaskFinishedCallback resolves it.
     */
    public CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;


    /**
     * The download task of the running job; cleared by CancelCurrentTask.
     */
    private Task2 currentTask;


    private final WorkerParameters params;

    public DownloadLocationInfoWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
        this.params = params;
    }

    /**
     * Same resolver pattern as startWork expects: the completer is saved first, and the actual
     * work runs in onHostReady after the host has loaded.
     */
    private static final Object startWorkAction(final DownloadLocationInfoWorker worker, CallbackToFutureAdapter.Completer completer) {
        rs.lib.mp.Logger.log("DownloadGeoLocationInfoWorker.startWork()");
        worker.setCompleter(completer);
        return Host.getInstance().startLoad(new MpRunnable() {
            @Override
            public void run() {
                worker.onHostReady();
            }
        });
    }

    /**
     * Moves result delivery onto the UI thread through TaskFinishedCallback.
     */
    private final void onTaskFinished(Task2 task) {
        rs.lib.mp.Logger.log("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work");
        Host.getInstance().runOnUiThread(new TaskFinishedCallback(task, this));
    }

    @Override
    public void onStopped() {
        rs.lib.mp.Logger.log("DownloadLocationInfoWorker.onStopped()");
        PlatformKt.getPlatformFactoryAlt().post(new CancelCurrentTask());
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        DownloadLocationInfoWorker worker = this;
        ListenableFuture future = CallbackToFutureAdapter.getFuture(completer -> startWorkAction(worker, completer));
        return future;
    }

    public final CallbackToFutureAdapter.Completer<ListenableWorker.Result> getCompleter() {
        return this.completer;
    }

    public final Task2 getCurrentTask() {
        return this.currentTask;
    }

    /**
     * Both input values are required; a missing resolvedId or clientItem throws before any task is
     * created.
     */
    public final void onHostReady() {
        Data inputData = this.params.getInputData();
        String id = inputData.getString("resolvedId");
        if (id == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String clientItem = inputData.getString("clientItem");
        if (clientItem == null) {
            throw new IllegalStateException("clientItem missing");
        }
        GeoLocation location = new GeoLocation(id);
        location.selected = Host.getInstance().getBootState().isBackgroundState();
        // The "_w" suffix marks locations requested through this worker; e.g. clientItem "widget"
        // gives label "widget_w".
        location.label = clientItem + "_w";
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(location);
        // Assigned before start so onStopped can cancel a download already in flight.
        this.currentTask = task;
        task.setName(task.getName() + ", from DownloadLocationInfoWorker");
        task.onFinishSignal.add(new LocationTaskListener(task, this));
        rs.lib.mp.Logger.log("DownloadLocationInfoWorker.onHostReady(), before task.start(), request=" + task.getRequest());
        task.start();
    }

    public final void setCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        this.completer = completer;
    }

    public final void setCurrentTask(Task2 task) {
        this.currentTask = task;
    }

    public static final void enqueue(String resolvedId, String clientItem) {
        Companion.enqueue(resolvedId, clientItem);
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * The unique work name is the resolved id itself, with KEEP: enqueue("x", "a") followed by
         * enqueue("x", "b") while the first is still pending or running drops the second request,
         * so the label stays "a_w".
         */
        public final void enqueue(String resolvedId, String clientItem) {
            rs.lib.mp.Logger.log("download(), resolvedId=" + resolvedId);

            WorkManager workManager = WorkManager.getInstance(Host.getInstance().getContext());
            Data data = new Data.Builder().putString("resolvedId", resolvedId).putString("clientItem", clientItem).build();

            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

            WorkRequest workRequest = new OneTimeWorkRequest.Builder(DownloadLocationInfoWorker.class).setInputData(data).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000L, TimeUnit.MILLISECONDS).setConstraints(constraints).build();

            OneTimeWorkRequest oneTime = (OneTimeWorkRequest) workRequest;
            workManager.enqueueUniqueWork(resolvedId, ExistingWorkPolicy.KEEP, oneTime);
        }
    }

    /**
     * Single-use finish listener for the download task: it detaches itself, and a cancelled task
     * never reaches onTaskFinished.
     */
    static final class LocationTaskListener implements LibEventListener<LibEvent> {
        final LocationInfoDownloadTask task;
        final DownloadLocationInfoWorker worker;

        LocationTaskListener(LocationInfoDownloadTask task, DownloadLocationInfoWorker worker) {
            this.task = task;
            this.worker = worker;
        }

        @Override
        public void onEvent(LibEvent event) {
            rs.lib.mp.Logger.log("DownloadLocationInfoWorker.onFinish(), request=" + this.task.getRequest());
            Throwable error = this.task.getError();
            if (error != null) {
                rs.lib.mp.Logger.log("error=" + error);
            }
            task.onFinishSignal.remove(this);
            if (task.isCancelled()) {
                return;
            }
            worker.onTaskFinished(task);
        }
    }

    /**
     * Function0 posted to the UI thread; it maps the task's final state to the worker result.
     */
    static final class TaskFinishedCallback extends Lambda implements Function0 {
        final Task2 task;
        final DownloadLocationInfoWorker worker;

        TaskFinishedCallback(Task2 task, DownloadLocationInfoWorker worker) {
            super(0);
            this.task = task;
            this.worker = worker;
        }

        @Override
        public Object invoke() {
            this.onWorkFinished();
            return Unit.INSTANCE;
        }

        /**
         * Cancellation wins over an error; any error sets Result.failure(), and only an error-free task
         * reports success.
         */
        public final void onWorkFinished() {
            rs.lib.mp.Logger.log("DownloadLocationInfoWorker, Host.onWorkFinished()");
            if (this.task.isCancelled()) {
                this.worker.getCompleter().setCancelled();
                return;
            }
            Throwable error = this.task.getError();
            if (error != null) {
                this.worker.getCompleter().set(ListenableWorker.Result.failure());
            } else {
                rs.lib.mp.Logger.log("DownloadLocationInfoWorker, finish, success");
                this.worker.getCompleter().set(ListenableWorker.Result.success());
            }
        }
    }

        /**
         * Posted by onStopped: it cancels the download only while it is running, then clears
         * currentTask so a later cancel finds nothing.
         */
        private final class CancelCurrentTask extends Lambda implements Function0 {
            CancelCurrentTask() {
                super(0);
            }

            @Override
            public Object invoke() {
                cancelTask();
                return Unit.INSTANCE;
            }

            private final void cancelTask() {
                Task2 task = DownloadLocationInfoWorker.this.getCurrentTask();
                if (task == null) {
                    return;
                }
                if (task.isRunning()) {
                    task.cancel();
                }
                DownloadLocationInfoWorker.this.setCurrentTask(null);
            }
        }
}
