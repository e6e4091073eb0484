/*
 * Runs a WorkManager job that turns a latitude/longitude fix into location info and then refreshes
 * the "#home" weather. startWork stores the completer and waits for the host to load. onHostReady
 * then builds a GeoLocation from the input data, or from the override coordinates when the
 * override is enabled, and runs a LocationInfoDownloadTask inside a ParentTask. When that download
 * succeeds, WeatherTaskFinishListener caches the result and appends current and/or forecast
 * weather tasks to the same parent. When the parent finishes, TaskFinishedCallback resolves the
 * completer on the UI thread. The completer and currentTask fields are the only state shared
 * between these steps, and onStopped cancels currentTask through a posted CancelCurrentTask.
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
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import app.core.lib.model.weather.WeatherTask;
import app.weather.WeatherManager;
import app.weather.WeatherRequest;
import app.weather.cache.WeatherRecord;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.MpRunnable;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.task.ListenerTask;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.host.Host;
import yo.lib.mp.model.location.GeoLocation;
import yo.lib.mp.model.location.GeoLocationOverride;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationInfoDownloadTask;

/**
 * Downloads location info for the given coordinates, then the weather for the home location.
 */
public final class DownloadGeoLocationInfoWorker extends ListenableWorker {
    public static final Companion Companion = new Companion();

    private final WorkerParameters params;
    /**
     * Set in startWorkAction before the host starts loading, so TaskFinishedCallback can resolve
     * the future once the task chain ends.
     */
    public CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
    /**
     * The ParentTask of the running job; onStopped reads it through CancelCurrentTask, which
     * clears it after cancelling.
     */
    private ParentTask currentTask;

    public DownloadGeoLocationInfoWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
        this.params = params;
    }

    /**
     * Resolver body for CallbackToFutureAdapter: the completer is stored first, and the
     * onHostReady work is deferred until Host.startLoad runs the runnable; the returned object
     * only serves as the future's debug tag.
     */
    private static final Object startWorkAction(final DownloadGeoLocationInfoWorker worker, CallbackToFutureAdapter.Completer completer) {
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
     * Called by FinishHandler when the parent task ends; the result is delivered on the UI thread
     * rather than on the thread that finished the task.
     */
    private final void onTaskFinished(Task2 task) {
        rs.lib.mp.Logger.log("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work");
        Host.getInstance().runOnUiThread(new TaskFinishedCallback(task, this));
    }

    /**
     * The ListenerTask is started at once and stays running until WeatherUpdateCallback or its
     * WeatherEventListener calls done(), so the composite task that holds it waits for the whole
     * lookup-or-download cycle.
     */
    private final ListenerTask requestLocationWeather(final String request) {
        ListenerTask task = new ListenerTask(null, 1, null);
        task.start();
        LocationManager locationInfo = Host.getInstance().getModel().getLocationManager();
        locationInfo.findUpdatedWeather(false, request, new WeatherUpdateCallback(request, task, locationInfo, "#home"));
        return task;
    }

    @Override
    public void onStopped() {
        rs.lib.mp.Logger.log("DownloadGeoLocationInfoWorker.onStopped()");
        PlatformKt.getPlatformFactoryAlt().post(new CancelCurrentTask());
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        DownloadGeoLocationInfoWorker worker = this;
        // The lambda captures this worker so startWorkAction can attach the completer to it.
        ListenableFuture future = CallbackToFutureAdapter.getFuture(completer -> startWorkAction(worker, completer));
        return future;
    }

    public final CallbackToFutureAdapter.Completer<ListenableWorker.Result> getCompleter() {
        return this.completer;
    }

    public final ParentTask getCurrentTask() {
        return this.currentTask;
    }

    /**
     * Entry point once the host is loaded; a worker already stopped by WorkManager does nothing
     * further.
     */
    public final void onHostReady() {
        if (this.isStopped()) {
            rs.lib.mp.Logger.logInfo("onHostReady(), worker already stopped, skipped");
            return;
        }
        //- obtain parameters from input data -//
        Data inputData = this.params.getInputData();
        double latitude;
        double longitude;
        // fixed coordinates replace the input ones when the override is enabled
        if (!GeoLocationOverride.enabled) {
            // Absent keys fall back to NaN, which the check below turns into an exception.
            latitude = inputData.getDouble("latitude", Double.NaN);
            longitude = inputData.getDouble("longitude", Double.NaN);
        } else {
            latitude = GeoLocationOverride.latitude;
            longitude = GeoLocationOverride.longitude;
        }
        // Altitude and accuracy are not validated and may stay NaN; they go unchanged into the geo
        // cache.
        double altitude = inputData.getDouble("altitude", Double.NaN);
        // schedule() stores the accuracy as a double
        float accuracy = (float) inputData.getDouble("accuracy", Double.NaN);
        String clientItem = inputData.getString("clientItem");
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            throw new RuntimeException("lat or lon is wrong, lat=" + latitude + ", lon=" + longitude);
        }
        LocationManager locationModel = Host.getInstance().getModel().getLocationManager();
        // GeoLocation receives float-rounded coordinates, while the cache key later uses the
        // original doubles.
        GeoLocation location = new GeoLocation((float) latitude, (float) longitude);
        // The location is marked selected only when the host booted in its background state.
        location.selected = Host.getInstance().getBootState().isBackgroundState();
        location.label = clientItem;
        // A missing clientItem is reported but not fatal; the run continues with a null label.
        if (clientItem == null) {
            CrashReporter.Companion.report(new IllegalStateException("clientItem missing"));
        }
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(location);
        // The worker's result is decided from this parent, which the download listener later
        // extends with the weather tasks.
        ParentTask parentTask = new ParentTask();
        // Assigned before start so a stop arriving mid-run has a task to cancel.
        this.currentTask = parentTask;

        // Kotlin Function1 adapter: the bridging invoke(Object) casts to TaskEvent and returns
        // Unit, and any finish event hands the parent task to onTaskFinished.
        final class FinishHandler extends Lambda implements Function1 {

            FinishHandler() {
                super(1);
            }

            @Override
            public Object invoke(Object object) {
                this.invoke((TaskEvent) object);
                return Unit.INSTANCE;
            }

            public final void invoke(TaskEvent it) {
                DownloadGeoLocationInfoWorker.this.onTaskFinished(parentTask);
            }
        }

        parentTask.setOnFinishCallbackFun(new FinishHandler());
        parentTask.add(task);
        task.setName(task.getName() + ", from DownloadGeoLocationInfoWorker");
        // The child's finish callback gets the full-precision doubles plus altitude and accuracy
        // so the geo cache entry is keyed on the exact reported fix.
        task.onFinishCallback = new WeatherTaskFinishListener(task, locationModel, latitude, longitude, altitude, accuracy, this, parentTask);
        //- finally, start the task -//
        rs.lib.mp.Logger.log("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()");
        parentTask.start();
    }

    public final void setCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        this.completer = completer;
    }

    public final void setCurrentTask(ParentTask parentTask) {
        this.currentTask = parentTask;
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Cancels by the same unique name that schedule uses, so it stops whatever request
         * schedule last enqueued.
         */
        public final void cancel() {
            WorkManager workManager = WorkManager.getInstance(Host.getInstance().getContext());
            workManager.cancelUniqueWork("download-geo-location-info");
        }

        /**
         * Schedules download request to run in background.
         */
        public final void schedule(double latitude, double longitude, double altitude, float accuracy, String clientItem) {
            // Accuracy is widened to double for the input data, matching the getDouble read in
            // onHostReady. REPLACE makes a new fix supersede any pending or running request, and
            // the job waits for a connected network.
            rs.lib.mp.Logger.logInfo("BackgroundLocationInfoDownloader.download(), scheduling...");
            WorkManager workManager = WorkManager.getInstance(Host.getInstance().getContext());
            Data data = new Data.Builder().putDouble("latitude", latitude).putDouble("longitude", longitude).putDouble("altitude", altitude).putDouble("accuracy", accuracy).putString("clientItem", clientItem).build();

            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

            WorkRequest workRequest = new OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker.class).setInputData(data).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000L, TimeUnit.MILLISECONDS).setConstraints(constraints).build();

            // OneTimeWorkRequest.Builder builds a OneTimeWorkRequest; the cast recovers that type
            // for enqueueUniqueWork.
            OneTimeWorkRequest oneTime = (OneTimeWorkRequest) workRequest;
            workManager.enqueueUniqueWork("download-geo-location-info", ExistingWorkPolicy.REPLACE, oneTime);
        }

        /**
         * Blocks on the WorkInfo future and inspects only the first entry. It returns true just
         * for ENQUEUED or RUNNING; an empty list, an execution error or an interrupt yields false,
         * and the two exceptions are reported.
         */
        public final boolean isScheduled() {
            WorkManager workManager = WorkManager.getInstance(Host.getInstance().getContext());
            Future future = workManager.getWorkInfosForUniqueWork("download-geo-location-info");
            try {
                List list = (List) future.get();
                if (list.size() == 0) {
                    return false;
                }
                WorkInfo info = (WorkInfo) list.get(0);
                WorkInfo.State state = info.getState();
                return state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING;
            } catch (ExecutionException e) {
                CrashReporter.Companion.report(e);
                return false;
            } catch (InterruptedException e) {
                CrashReporter.Companion.report(e);
                return false;
            }
        }
    }

    /**
     * Stores the downloaded location info and adds the weather download tasks to the parent task.
     */
    final class WeatherTaskFinishListener implements Task2.OnFinishCallback {
        /**
         * Holds everything needed to cache the result and extend the parent task after the
         * download ends.
         */
        final LocationInfoDownloadTask task;
        final LocationManager model;
        final double latitude;
        final double longitude;
        final double altitude;
        final float accuracy;
        final DownloadGeoLocationInfoWorker worker;
        final ParentTask parentTask;

        WeatherTaskFinishListener(LocationInfoDownloadTask task, LocationManager locationInfo, double lat, double lon, double alt, float acc, DownloadGeoLocationInfoWorker worker, ParentTask parentTask) {
            this.task = task;
            this.model = locationInfo;
            this.latitude = lat;
            this.longitude = lon;
            this.altitude = alt;
            this.accuracy = acc;
            this.worker = worker;
            this.parentTask = parentTask;
        }

        @Override
        public void onFinish(TaskEvent event) {
            rs.lib.mp.Logger.log("DownloadGeoLocationInfoWorker.onFinish(), request=" + this.task.getRequest());
            Throwable error = this.task.getError();
            if (error != null) {
                rs.lib.mp.Logger.log("error=" + error);
            }
            if (this.task.isCancelled()) {
                return;
            }
            if (this.task.isSuccess()) {
                LocationInfo locationInfo = this.task.getLocationInfo();
                // A successful task without location info is treated as a broken state and throws.
                if (locationInfo == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                this.model.getGeoCache().put(this.latitude, this.longitude, this.altitude, this.accuracy, locationInfo);

                // Each weather request is added only when the work scheduler enables it; with both
                // flags off an empty composite is still appended to the parent.
                ParentTask compositeTask = new ParentTask();
                compositeTask.setName("geojob.compositeTask.weather");
                WeatherDownloadController controller = Host.getInstance().getWorkScheduler();
                if (controller.getCurrent()) {
                    compositeTask.add(this.worker.requestLocationWeather("current"));
                }
                if (controller.getForecast()) {
                    compositeTask.add(this.worker.requestLocationWeather("forecast"));
                }

                this.parentTask.add(compositeTask);
            }
        }
    }

    /**
     * Function0 run on the UI thread by onTaskFinished; it turns the parent task's final state
     * into the worker's result.
     */
    static final class TaskFinishedCallback extends Lambda implements Function0 {
        final Task2 task;
        final DownloadGeoLocationInfoWorker worker;

        TaskFinishedCallback(Task2 task, DownloadGeoLocationInfoWorker worker) {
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
         * Cancellation wins over an error; any error sets Result.failure() and not success, and only an
         * error-free run reports success.
         */
        public final void onWorkFinished() {
            rs.lib.mp.Logger.log("DownloadGeoLocationInfoWorker, Host.onWorkFinished()");
            if (this.task.isCancelled()) {
                this.worker.getCompleter().setCancelled();
                return;
            }
            Throwable error = this.task.getError();
            if (error != null) {
                this.worker.getCompleter().set(ListenableWorker.Result.failure());
            } else {
                rs.lib.mp.Logger.log("DownloadGeoLocationInfoWorker, finish, success");
                this.worker.getCompleter().set(ListenableWorker.Result.success());
            }
        }
    }

    /**
     * Result of findUpdatedWeather for one request kind ("current" or "forecast") at locationId;
     * it always ends by completing listenerTask, either directly or after a WeatherTask.
     */
    static final class WeatherUpdateCallback implements WeatherRecord.Listener {
        final String requestKey;
        final ListenerTask listenerTask;
        final LocationManager locationInfo;
        final String locationId;

        WeatherUpdateCallback(String requestKey, ListenerTask listenerTask, LocationManager locationInfo, String locationId) {
            this.requestKey = requestKey;
            this.listenerTask = listenerTask;
            this.locationInfo = locationInfo;
            this.locationId = locationId;
        }

        @Override
        public void onReady(final WeatherRecord record) {
            if (LocationManager.debug) {
                rs.lib.mp.Logger.log("DownloadGeoLocationWorker, findUpdatedWeather, callback(), request=" + this.requestKey + ", record: " + (record != null ? "updated=" + record.isFresh() + ", location=" + record.getLocationId() : "null"));
                rs.lib.mp.Logger.log("request=" + this.requestKey + ", good weather record not found, instantly update weather");
            }
            // A fresh cached record satisfies the request without any download.
            if (record != null && record.isFresh()) {
                this.listenerTask.done();
                return;
            }
            // Otherwise a forced request is built for the same location and request kind, tagged
            // with its own clientItem.
            WeatherRequest request = this.locationInfo.createWeatherRequest(this.locationId, this.requestKey);
            request.forceUpdate = true;
            request.clientItem = "geoJob_s";
            boolean isFrozen = WeatherManager.isFrozen(request.getLocationId(), this.requestKey, request.getProviderId());
            // Frozen weather for this location, request and provider is left alone, and the
            // listener task completes without a download.
            if (isFrozen) {
                this.listenerTask.done();
                return;
            }
            WeatherTask task = new WeatherTask(request);
            task.setName(task.getName() + ", from DownloadGeoLocationInfoWorker");
            // The listener completes listenerTask whatever the WeatherTask outcome, so a failed
            // weather download does not fail the worker.
            task.onFinishSignal.add(new WeatherEventListener(task, this.listenerTask));
            task.start();
        }

        /**
         * Finishes the ListenerTask when the WeatherTask signals completion.
         */
        static final class WeatherEventListener implements LibEventListener<LibEvent> {
            final WeatherTask task;
            final ListenerTask listenerTask;

            WeatherEventListener(WeatherTask task, ListenerTask listenerTask) {
                this.task = task;
                this.listenerTask = listenerTask;
            }

            @Override
            public void onEvent(LibEvent event) {
                rs.lib.mp.Logger.log("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=" + this.task.getRequest());
                Throwable error = this.task.getError();
                if (error != null) {
                    rs.lib.mp.Logger.log("error=" + error);
                }
                // Detaching keeps the signal from holding this listener after its single use.
                this.task.onFinishSignal.remove(this);
                // Guards against calling done() on a task that has already finished.
                if (!this.listenerTask.isFinished()) {
                    this.listenerTask.done();
                }
            }
        }
    }

        /**
         * Posted by onStopped: it cancels the current parent task only if it is still running,
         * then clears the field so a repeated stop finds nothing to do.
         */
        final class CancelCurrentTask extends Lambda implements Function0 {
            CancelCurrentTask() {
                super(0);
            }

            @Override
            public Object invoke() {
                cancelTask();
                return Unit.INSTANCE;
            }

            public final void cancelTask() {
                Task2 task = DownloadGeoLocationInfoWorker.this.getCurrentTask();
                if (task == null) {
                    return;
                }
                if (task.isRunning()) {
                    task.cancel();
                }
                DownloadGeoLocationInfoWorker.this.setCurrentTask(null);
            }
        }
}
