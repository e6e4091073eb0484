/*
 * Downloads one URL into a directory as WorkManager work. Companion.buildWorkRequest puts the URL
 * and the directory's absolute path into the input data, requires a connected network and sets a
 * linear backoff of one hour. startWork creates a callback future whose resolver, startDownload,
 * reads both inputs, creates a FileDownloadClientTask, maps its finish to cancelled, failure or
 * success, and starts it. onStopped posts cancelDownload to the app handler, which cancels the
 * task if it is still running. The downloadTask field is the state these paths share.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import lib.android.AndroidApp;
import app.download.FileDownloadClientTask;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

public final class FileDownloadWorker extends ListenableWorker {
    public static final FileDownloadWorker.Companion Companion = new FileDownloadWorker.Companion((DefaultConstructorMarker) null);
    /**
     * Input data keys shared by buildWorkRequest, which writes them, and startDownload, which
     * reads them.
     */
    private static final String urlKey = "url";
    private static final String dirPathKey = "dirPath";
    /**
     * Assigned in startDownload and read by the finish callback and by cancelDownload; it is null
     * until startDownload runs.
     */
    private FileDownloadClientTask downloadTask;

    public FileDownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(params, "params");
    }

    public static final String getDirPathKey() {
        return dirPathKey;
    }

    public static final String getUrlKey() {
        return urlKey;
    }

    /**
     * Lets the anonymous finish callback reach the given worker's current task.
     */
    public static final FileDownloadClientTask getDownloadTask(FileDownloadWorker worker) {
        return worker.downloadTask;
    }

    /**
     * Runs as the resolver passed to CallbackToFutureAdapter.getFuture. A missing url or dirPath
     * input throws IllegalArgumentException, which the adapter turns into a failed future, so no
     * task is created. The returned string serves as the adapter's description tag for the future.
     */
    private static final Object startDownload(FileDownloadWorker worker, CallbackToFutureAdapter.Completer<Result> completer) {
        Intrinsics.checkNotNullParameter(worker, "worker");
        Intrinsics.checkNotNullParameter(completer, "completer");
        Data inputData = worker.getInputData();
        Intrinsics.checkNotNullExpressionValue(inputData, "inputData");
        String url = inputData.getString(urlKey);
        if (url == null) {
            throw new IllegalArgumentException("URL is null");
        } else {
            String dirPath = inputData.getString(dirPathKey);
            if (dirPath == null) {
                throw new IllegalArgumentException("DIR_PATH is null");
            } else {
                File dir = new File(dirPath);
                worker.downloadTask = new FileDownloadClientTask(url, dir);
                FileDownloadClientTask task = worker.downloadTask;
                if (task == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("myDownloadTask");
                    throw null;
                } else {
                    // Cancellation is checked before the error, so a cancelled task that also has
                    // an error ends the future as cancelled, not as a failure.
                    task.onFinishCallback = new Task2.OnFinishCallback() {
                        @Override
                        public void onFinish(TaskEvent event) {
                            Intrinsics.checkNotNullParameter(event, "event");
                            FileDownloadClientTask finishedTask = getDownloadTask(worker);
                            if (finishedTask == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("myDownloadTask");
                                throw null;
                            } else {
                                if (finishedTask.isCancelled()) {
                                    completer.setCancelled();
                                    return;
                                }
                                Task2 resultTask = getDownloadTask(worker);
                                if (resultTask == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("myDownloadTask");
                                    throw null;
                                }

                                if (resultTask.getError() != null) {
                                    // Any task error becomes failure(), which ends this run of the
                                    // work.
                                    completer.set(Result.failure());
                                    return;
                                }
                                completer.set(Result.success());
                            }
                        }
                    };
                    task = worker.downloadTask;
                    if (task == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("myDownloadTask");
                        throw null;
                    } else {
                        // The callback is attached before start(), so it is already in place
                        // whenever the task finishes.
                        task.start();
                        return "File download";
                    }
                }
            }
        }
    }

    /**
     * Cancels only a running task; a task that has already finished is left alone.
     */
    private static final void cancelDownload(FileDownloadWorker worker) {
        Intrinsics.checkNotNullParameter(worker, "worker");
        Task2 task = worker.downloadTask;
        if (task == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myDownloadTask");
            throw null;
        } else {
            if (task.isRunning()) {
                task = worker.downloadTask;
                if (task == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("myDownloadTask");
                    throw null;
                }
                task.cancel();
            }
        }
    }

    @Override
    public ListenableFuture<Result> startWork() {
        FileDownloadWorker let = this;
        ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(completer -> startDownload(let, completer));
        Intrinsics.checkNotNullExpressionValue(future, "getFuture { completer ->\n            val inputData = inputData\n            val url = inputData.getString(EXTRA_URL) ?: throw IllegalArgumentException(\"URL is null\")\n            val dirPath = inputData.getString(EXTRA_DIR_PATH) ?: throw IllegalArgumentException(\"DIR_PATH is null\")\n            val dir = File(dirPath)\n            myDownloadTask = FileDownloadClientTask(url, dir)\n            myDownloadTask.onFinishCallback = object : Task.OnFinishListener {\n                override fun onFinish(event: TaskEvent) {\n                    val task = myDownloadTask\n                    if (task.isCancelled) {\n                        completer.setCancelled()\n                        return\n                    }\n                    if (task.error != null) {\n                        completer.set(Result.failure())\n                        return\n                    }\n                    completer.set(Result.success())\n                }\n            }\n            myDownloadTask.start()\n\n            \"File download\"\n        }");
        return future;
    }

    @Override
    public void onStopped() {
        FileDownloadWorker let = this;
        // Posted to the app's Handler, so the cancel runs on that handler's thread rather than on
        // the thread that called onStopped.
        AndroidApp.Companion.getInstance().getHandler().post(() -> cancelDownload(let));
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Example: url "u" and dir /a/b give input data with url "u" and dirPath "/a/b". The built
         * request then waits for a connected network before the worker runs.
         */
        public final OneTimeWorkRequest.Builder buildWorkRequest(String url, File dir) {
            Intrinsics.checkNotNullParameter(url, "url");
            Intrinsics.checkNotNullParameter(dir, "dir");
            Data inputData = (new Data.Builder())
                    .putString(FileDownloadWorker.getUrlKey(), url)
                    .putString(FileDownloadWorker.getDirPathKey(), dir.getAbsolutePath())
                    .build();
            Intrinsics.checkNotNullExpressionValue(inputData, "Builder()\n                    .putString(EXTRA_URL, url)\n                    .putString(EXTRA_DIR_PATH, dir.absolutePath)\n                    .build()");
            Constraints network = (new Constraints.Builder())
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            Intrinsics.checkNotNullExpressionValue(network, "Builder()\n                    .setRequiredNetworkType(NetworkType.CONNECTED)\n                    .build()");
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(FileDownloadWorker.class);

            builder = builder
                    .setConstraints(network)
                    .setInputData(inputData);

            builder = builder
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.HOURS);
            return builder;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
