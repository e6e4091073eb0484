/*
 * WorkManager job that uploads one user weather observation over HTTP. Companion.enqueue stores a
 * WeatherWorkerData as input under a unique work name. startWork builds a future whose completer
 * is saved through the host's main-thread task queue, then DataAgeCheckTask either cancels stale
 * data or calls send. send filters and formats the input into string parameters, adds client
 * identity, and posts the request; its callback completes the future with success or retry. A
 * listener on MainThreadExecutor cancels the in-flight request if the future is cancelled.
 */
package yo.host.worker;

import android.content.Context;
import android.widget.Toast;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import app.host.server.api.client.ClientIdProvider;
import app.http.HttpRequest;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import rs.lib.mp.Flags;
import rs.lib.mp.MainThreadTask;
import rs.lib.mp.network.InternetLock;
import rs.lib.mp.time.Clock;
import rs.lib.mp.Logger;

import yo.host.Host;
import yo.lib.mp.model.location.CoordinateFormat;

public final class ReportWeatherWorker extends ListenableWorker {
    public ReportWeatherWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    /**
     * Handle of the in-flight request, kept so onFutureDone can cancel it. It is null before
     * sending and after a cancel.
     */
    private HttpRequest.Handle request;
    /**
     * Stored by onAttachCompleter before DataAgeCheckTask is queued, so the request callback and
     * the lock branch in send find it set.
     */
    private CallbackToFutureAdapter.Completer<Result> completer;

    public static final Companion companion = new Companion();

    /**
     * Turns one input value into its request string. lat and lon go through the coordinate
     * formatters, other Doubles through formatDouble, and Integer and Float through toString;
     * Strings are unchanged, and a null from a formatter becomes an empty string. Any other type
     * throws IllegalArgumentException, for example a Long under a key other than utc_observed.
     * Example: a Float accuracy of 12.5 becomes "12.5".
     */
    private final String formatParam(String key, Object value) {
        String result;
        if ("lat".equals(key)) {
            result = CoordinateFormat.formatLatitude((Double) value);
            if (result == null) {
                return "";
            } else {
                return result;
            }
        } else if ("lon".equals(key)) {
            result = CoordinateFormat.formatLongitude((Double) value);
            if (result == null) {
                return "";
            } else {
                return result;
            }
        } else if ("utc_observed".equals(key)) {
            // utc_observed is always stored with putLong, so the cast holds; formatTime ends in Z.
            return Clock.formatTime((Long) value);
        } else if (value instanceof Double) {
            result = CoordinateFormat.formatDouble(((Number) value).doubleValue());
            if (result == null) {
                return "";
            } else {
                return result;
            }
        } else if (value instanceof Integer) {
            return value.toString();
        } else if (value instanceof Float) {
            return value.toString();
        } else if (value instanceof String) {
            return (String) value;
        } else {
            throw new IllegalArgumentException("Unexpected parameter " + key);
        }
    }

    /**
     * Builds the parameter map and starts the upload, or fails the work while internet access is
     * locked. LinkedHashMaps keep the parameters in the input's iteration order.
     */
    private final void send(Data inputData) {
        Logger.log("ReportWeatherWorker", "send: gmt="
                + Clock.formatTime(WeatherWorkerData.companion.fromWorkerData(inputData).getGmt()));
        Map<String, Object> raw = inputData.getKeyValueMap();
        // Unset values and the hold-for time are not sent
        Map<String, Object> dataMap = new LinkedHashMap<>();

        for (Map.Entry<String, Object> element : raw.entrySet()) {
            Object value = element.getValue();
            boolean include;
            // Drops nulls, NaN Floats and Doubles, and holdFor. The NaN check matters because
            // accuracy is NaN when unknown. holdFor is a Long, which formatParam would reject with
            // an exception.
            if (value != null && (!(value instanceof Float) || !Float.isNaN(((Number) value).floatValue()))
                    && (!(value instanceof Double)
                            || !Double.isNaN(((Number) value).doubleValue()))
                    && !"holdFor".equals(element.getKey())) {
                include = true;
            } else {
                include = false;
            }

            if (include) {
                dataMap.put(element.getKey(), element.getValue());
            }
        }

        Map<String, String> formatted = new LinkedHashMap<>();
        for (Map.Entry<String, Object> element : dataMap.entrySet()) {
            formatted.put(element.getKey(), formatParam(element.getKey(), element.getValue()));
        }

        // Client parameters are added after the weather values, so a key present in both takes the
        // client's value. A null client value is sent as the text "null".
        Map<String, String> params = new LinkedHashMap<>(formatted);
        for (String key : ClientIdProvider.params.keySet()) {
            String value = ClientIdProvider.params.get(key);
            params.put(key, value != null ? value : "null");
        }

        // cid is put last, overriding any cid from the earlier maps. It is left out when there is
        // no client id.
        String cid = ClientIdProvider.getClientId();
        if (cid != null) {
            params.put("cid", cid);
        }
        // While internet access is locked the work ends with failure, not retry, so WorkManager
        // does not reschedule it under the backoff policy.
        if (InternetLock.isLocked()) {
            Logger.log("ReportWeatherWorker", "send: InternetAccessLock");
            this.completer.set(Result.failure());
        } else {
            HttpRequest request = new HttpRequest();
            request.setCallback(new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean success) {
                    onResult(success);
                    return Unit.INSTANCE;
                }

                public final void onResult(boolean success) {
                    if (Flags.debug) {
                        Toast.makeText(ReportWeatherWorker.this.getApplicationContext(),
                                "User weather send success=" + success, 1)
                                .show();
                    }

                    // A failed request yields retry, which WorkManager reschedules with the
                    // exponential backoff set in enqueue, starting at 5 minutes.
                    Result result;
                    if (success) {
                        result = Result.success();
                    } else {
                        result = Result.retry();
                    }

                    CallbackToFutureAdapter.Completer<Result> completer1 =
                            ReportWeatherWorker.getCompleter(ReportWeatherWorker.this);
                    completer1.set(result);
                }
            });
            // Keeping the handle lets onFutureDone cancel the request if the work is cancelled
            // before the callback fires.
            this.request = request.send(params);
        }
    }

    @Override
    public ListenableFuture<Result> startWork() {
        Logger.log("ReportWeatherWorker", "startWork:");
        ReportWeatherWorker worker = this;
        // The resolver returns Host.startLoad's result, which getFuture uses only as the future's
        // debug tag.
        ListenableFuture<Result> future =
                CallbackToFutureAdapter.getFuture(completer -> onAttachCompleter(worker, completer));
        // The listener runs on MainThreadExecutor once the future completes in any way, including
        // cancellation by WorkManager or by DataAgeCheckTask.
        future.addListener(() -> onFutureDone(future, worker), MainThreadExecutor.Companion.getInstance());
        return future;
    }

    /**
     * Two queued steps: the outer task stores the completer, then queues DataAgeCheckTask. This
     * ordering means the completer is set before the age check can call send.
     */
    private static final Object onAttachCompleter(ReportWeatherWorker worker,
            CallbackToFutureAdapter.Completer<Result> completer) {
        return Host.geti().startLoad(new MainThreadTask() {
            @Override
            public void run() {
                ReportWeatherWorker.setCompleter(worker, completer);
                Host.geti().startLoad(new DataAgeCheckTask(worker, completer));
            }
        });
    }

    /**
     * On cancellation, stops the in-flight request and drops its handle.
     */
    private static final void onFutureDone(ListenableFuture future, ReportWeatherWorker worker) {
        if (future.isCancelled()) {
            HttpRequest.Handle handle = worker.request;
            if (handle != null) {
                handle.cancel();
                worker.request = null;
            }
        }

        if (future.isDone()) {
            Logger.log("ReportWeatherWorker", "done");
        }
    }

    /**
     * These static accessors let the anonymous request callback and DataAgeCheckTask reach the
     * private completer and send.
     */
    public static final CallbackToFutureAdapter.Completer<Result> getCompleter(ReportWeatherWorker worker) {
        return worker.completer;
    }

    public static final void setCompleter(ReportWeatherWorker worker,
            CallbackToFutureAdapter.Completer<Result> completer) {
        worker.completer = completer;
    }

    public static final void sendInputData(ReportWeatherWorker worker, Data inputData) {
        worker.send(inputData);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Cancels by the same unique name enqueue uses, so it stops a pending or running upload.
         */
        public final void cancel(Context context) {
            Logger.log("ReportWeatherWorker", "cancel");
            WorkManager manager = WorkManager.getInstance(context);
            manager.cancelUniqueWork("SendWeatherWorker");
        }

        /**
         * Enqueues under the unique name with REPLACE, so a new observation cancels any pending
         * one and only the latest remains queued. The request waits 1 second and runs only with a
         * connected network.
         */
        public final void enqueue(Context context, WeatherWorkerData weatherWorkerData) {
            Logger.log("ReportWeatherWorker", "enqueue");
            if (Flags.debug) {
            }

            WorkManager manager = WorkManager.getInstance(context);
            Constraints constraint = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            Data workerData = weatherWorkerData.toWorkerData();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ReportWeatherWorker.class)
                    .setInitialDelay(1L, TimeUnit.SECONDS)
                    .setConstraints(constraint)
                    .setInputData(workerData)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES)
                    .build();
            manager.enqueueUniqueWork("SendWeatherWorker", ExistingWorkPolicy.REPLACE, request);
        }
    }
}
