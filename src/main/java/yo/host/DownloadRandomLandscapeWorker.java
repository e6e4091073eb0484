/*
 * Background job that picks a random landscape from the server, downloads its manifest and then
 * queues separate jobs for its image files. Every step is a child of one ParentTask: host load,
 * randomize request, manifest file download and manifest disk load. Each step's listener adds the
 * next task to it, reaching back through the static accessors. When the ParentTask finishes, a
 * cancellation cancels the future, an error asks WorkManager to retry, and otherwise the job
 * succeeds. The image files are not part of the ParentTask; they run as their own WorkManager
 * requests.
 */
package yo.host;

import android.content.Context;
import android.net.Uri;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.landscape.region.LandscapeUrls;

import lib.android.AndroidApp;
import lib.android.download.DownloadTaskRegistry;
import app.download.FileDownloadClientTask;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.host.prefs.ServerUrlPrefs;
import yo.host.worker.FileDownloadWorker;
import yo.lib.gl.stage.landscape.LandscapeManifestDiskLoadTask;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest;

public final class DownloadRandomLandscapeWorker extends ListenableWorker {
    public static final Factory FACTORY = new Factory();

    /**
     * Created afresh in each startWork. Every later step adds its child task here, so the finish
     * of this task marks the end of the whole job.
     */
    private ParentTask compositeTask;
    /**
     * Counts the extra randomize requests made because the server returned a landscape that is
     * current or in history; it is reset to 0 on each start.
     */
    private int randomizeAttemptCount;
    private final int maxRandomizeAttempts;
    /**
     * Set once a landscape is chosen; createFileRequest and enqueueLandscapeDownloads throw while
     * it is null.
     */
    private String landscapeShortId;

    public DownloadRandomLandscapeWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.maxRandomizeAttempts = 3;
    }

    @Override
    public void onStopped() {
        // Cancellation is posted to the app handler rather than done on the calling thread.
        AndroidApp.Companion.getInstance().getHandler().post(() -> this.cancelIfRunning(this));
    }

    @Override
    public ListenableFuture<Result> startWork() {
        ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            @Override
            public Object attachCompleter(CallbackToFutureAdapter.Completer<Result> completer) {
                Logger.logInfo("random-landscape DownloadRandomLandscapeWorker.startWork()");
                DownloadRandomLandscapeWorker.this.randomizeAttemptCount = 0;
                DownloadRandomLandscapeWorker.this.compositeTask = new ParentTask();
                DownloadRandomLandscapeWorker.this.compositeTask.setName("DownloadRandomLandscapeWorker");
                DownloadRandomLandscapeWorker.this.compositeTask.onFinishCallback = new Task2.OnFinishCallback() {
                    @Override
                    public void onFinish(TaskEvent e) {
                        Logger.logInfo("random-landscape DownloadRandomLandscapeWorker, compositeTask.onFinish(), landscapeShortId=" + DownloadRandomLandscapeWorker.this.landscapeShortId);
                        if (!DownloadRandomLandscapeWorker.this.compositeTask.isSuccess()) {
                            Logger.logInfo(new StringBuilder().append("random-landscape error=").append(DownloadRandomLandscapeWorker.this.compositeTask.getError()).append(", cancelled=").append(DownloadRandomLandscapeWorker.this.compositeTask.isCancelled()).toString());
                        }

                        // Cancellation takes precedence over an error, so a cancelled run never
                        // asks for a retry.
                        ParentTask task = DownloadRandomLandscapeWorker.this.compositeTask;
                        if (task.isCancelled()) {
                            completer.setCancelled();
                        } else if (task.getError() != null) {
                            completer.set(Result.retry());
                        } else {
                            completer.set(Result.success());
                        }

                    }
                };
                Task2 hostLoadTask = Host.getInstance().getLoadTask();
                // If the host is already loaded, the randomize request is added before start.
                // Otherwise the host load task itself becomes a child, so the ParentTask waits for
                // it.
                if (hostLoadTask.isFinished()) {
                    DownloadRandomLandscapeWorker.this.onHostReady();
                } else {
                    // The existing callback is wrapped rather than replaced, and it still runs
                    // first.
                    final Task2.OnFinishCallback previousHostCallback = hostLoadTask.onFinishCallback;
                    hostLoadTask.onFinishCallback = new Task2.OnFinishCallback() {
                        @Override
                        public void onFinish(TaskEvent e) {
                            if (previousHostCallback != null) {
                                previousHostCallback.onFinish(e);
                            }
                            // The request is made only if the host loaded successfully and the job
                            // has not been cancelled or finished in the meantime.
                            if (hostLoadTask.isSuccess() && DownloadRandomLandscapeWorker.this.compositeTask.isRunning()) {
                                DownloadRandomLandscapeWorker.this.onHostReady();
                            }
                        }
                    };
                    DownloadRandomLandscapeWorker.this.compositeTask.add(hostLoadTask);
                }

                // An uncaught exception would make the worker stop silently
                try {
                    DownloadRandomLandscapeWorker.this.compositeTask.start();
                } catch (Exception e) {
                    CrashReporter.Companion.logException(e);
                    // A start failure ends the job as a failure, not a retry, so WorkManager does
                    // not run it again.
                    completer.set(Result.failure());
                }

                // This string only labels the future for debugging.
                return "Random landscape download";
            }
        });
        return future;
    }

    private final void cancelIfRunning(DownloadRandomLandscapeWorker worker) {
        if (worker.compositeTask.isRunning()) {
            worker.compositeTask.cancel();
        }

    }

    /**
     * Downloads the landscape.ywlj manifest into the landscape's local folder;
     * FileDownloadListener then loads it from disk.
     */
    private final void downloadLandscapeInfo(String landscapeId) {
        String url = LandscapeUrls.getFileUrl(landscapeId, "landscape.ywlj");
        File dir = new File(LandscapeUrls.getLocalPath(landscapeId));
        FileDownloadClientTask task = new FileDownloadClientTask(url, dir);
        task.onFinishCallback = new FileDownloadListener(task, this);
        this.compositeTask.add(task);
    }

    private final void onVistaLandscapeIdReady(String landscapeId) {
        Logger.logInfo("random-landscape DownloadRandomLandscapeWorker.onVistaLandscapeIdReady(), shortId=" + landscapeId);
        RandomLandscapeScheduler scheduler = Host.getInstance().getDataStore().getRandomScheduler();
        String fullId = LandscapeUrls.getLandscapeWebUrl(landscapeId);
        Logger.logInfo("random-landscape onVistaLandscapeIdReady(), shortId=" + landscapeId + ", currentId=" + scheduler.getCurrentId());
        // Duplicates are checked against the full web URL form of the id, both for the current
        // landscape and for each history entry.
        boolean isDuplicate = Objects.equals(fullId, scheduler.getCurrentId());
        if (isDuplicate) {
            Logger.logInfo("current duplicate " + fullId);
        }

        ArrayList<String> list = scheduler.getHistory();
        if (!isDuplicate) {
            for (String historyId : list) {
                if (Objects.equals(fullId, historyId)) {
                    Logger.logInfo("history duplicate " + historyId);
                    isDuplicate = true;
                }
            }
        }

        if (isDuplicate) {
            // Example with the limit of 3: duplicates at counts 0, 1 and 2 each send a new
            // randomize request and raise the count. A fourth duplicate falls through to the
            // fallback below.
            if (this.randomizeAttemptCount < this.maxRandomizeAttempts) {
                this.randomizeVistaLandscapeOnServer(fullId);
                ++this.randomizeAttemptCount;
                return;
            }

            // Once the attempts run out, the short id of the first history entry is used. With an
            // empty history, the duplicate id itself is kept.
            if (!list.isEmpty()) {
                landscapeId = LandscapeUrls.extractShortId(list.get(0));
            }
        }

        this.onLandscapeShortIdKnown(landscapeId);
    }

    private final void randomizeVistaLandscapeOnServer(String currentShortId) {
        // The app's server URL setting, when set, replaces the landscape server.
        String base = ServerUrlPrefs.getServerUrl();
        // Default params are appended first, so current and counter follow them in the query.
        String url = LandscapeUrls.instance.appendDefaultParams((base != null ? base : "http://landscape.example") + "/api/randomize_landscape");
        Logger.logInfo("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer(), url=" + url);
        RandomLandscapeScheduler scheduler = Host.getInstance().getDataStore().getRandomScheduler();
        // The current id is reduced to its short form before it is sent, and the scheduler counter
        // is sent with it.
        url = url + "&current=" + LandscapeUrls.extractShortId(currentShortId);
        url = url + "&counter=" + scheduler.getCounter();
        JsonDownloadTask task = new JsonDownloadTask(url);
        task.onFinishCallback = new RandomizeResponseListener(task, this);
        this.compositeTask.add(task);
    }

    private final void onHostReady() {
        Logger.logInfo("random-landscape DownloadRandomLandscapeWorker.onHostReady()");
        // Starts the chain by asking the server for a landscape other than the current one.
        String str = Host.getInstance().getDataStore().getRandomScheduler().getCurrentId();
        randomizeVistaLandscapeOnServer(str);
    }

    private final void onLandscapeShortIdKnown(String landscapeId) {
        Logger.logInfo("random-landscape onLandscapeShortIdKnown(), shortId=" + landscapeId);
        // Registration happens only once a landscape is chosen, not when the job starts.
        DownloadTaskRegistry.Companion.register(this.compositeTask);
        this.landscapeShortId = landscapeId;
        downloadLandscapeInfo(landscapeId);
    }


    private final OneTimeWorkRequest createFileRequest(String fileName) {
        String landscapeId = this.landscapeShortId;
        if (landscapeId == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            File dir = new File(LandscapeUrls.getLocalPath(landscapeId));
            String url = LandscapeUrls.getFileUrl(landscapeId, fileName);
            WorkRequest.Builder builder = FileDownloadWorker.Companion.buildWorkRequest(url, dir);
            BackoffPolicy backoffPolicy = BackoffPolicy.LINEAR;
            // Image downloads retry with a linear backoff of one hour, cut to ten seconds in debug
            // builds.
            builder.setBackoffCriteria(backoffPolicy, 1L, TimeUnit.HOURS);
            if (Flags.isDebug) {
                builder.setBackoffCriteria(backoffPolicy, 10L, TimeUnit.SECONDS);
            }

            WorkRequest request = builder.build();
            return (OneTimeWorkRequest) request;
        }
    }


    private final void loadManifestFromDisk(File file) {
        LandscapeManifestDiskLoadTask task = new LandscapeManifestDiskLoadTask(Uri.fromFile(file.getParentFile()));
        task.onFinishSignal.subscribe(new ManifestLoadListener(task, this));
        this.compositeTask.add(task);
    }

    private final void enqueueLandscapeDownloads(LandscapeManifest manifest) {
        RandomLandscapeScheduler scheduler = Host.getInstance().getDataStore().getRandomScheduler();
        String landscapeId = this.landscapeShortId;
        if (landscapeId == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String landscapeWebUrl = LandscapeUrls.getLandscapeWebUrl(landscapeId);
        // The landscape is recorded with the scheduler as soon as its manifest loads, before any
        // image file is downloaded.
        scheduler.onLandscapeDownloaded(landscapeWebUrl);
        ArrayList<OneTimeWorkRequest> requests = new ArrayList<>();
        // Photo and mask are always requested. Depth and parallax maps are requested only when the
        // default view declares them, which gives two to four requests.
        requests.add(this.createFileRequest("photo.jpg"));
        requests.add(this.createFileRequest("mask.png"));
        LandscapeViewManifest view = manifest.getDefaultView();
        if (view.getDepthInfo() != null) {
            requests.add(this.createFileRequest("depth_map.jpg"));
        }

        if (view.getParallaxInfo() != null) {
            requests.add(this.createFileRequest("parallax_map.jpg"));
        }

        // beginWith on a list starts all the requests in parallel, with no order among them, and
        // they are not tied to this job's result.
        WorkManager.getInstance(AndroidApp.Companion.getInstance().getContext()).beginWith(requests).enqueue();
        Logger.logInfo("enqueue landscape file downloads, landscapeId=" + landscapeId + ", requests.size=" + requests.size());
    }

    /**
     * These static accessors let the listener classes in the package reach this worker's private
     * state and steps.
     */
    public static final ParentTask getCompositeTask(DownloadRandomLandscapeWorker worker) {
        return worker.compositeTask;
    }

    public static final String getLandscapeShortId(DownloadRandomLandscapeWorker worker) {
        return worker.landscapeShortId;
    }

    public static final void loadManifestFile(DownloadRandomLandscapeWorker worker, File file) {
        worker.loadManifestFromDisk(file);
    }

    public static final void onManifestLoaded(DownloadRandomLandscapeWorker worker, LandscapeManifest manifest) {
        worker.enqueueLandscapeDownloads(manifest);
    }

    public static final void onShortIdReady(DownloadRandomLandscapeWorker worker, String landscapeId) {
        worker.onVistaLandscapeIdReady(landscapeId);
    }

    public static final class Factory {
        private Factory() {
        }


        /**
         * The job runs only with a network connection, carries no input data, and retries with a
         * one-hour linear backoff.
         */
        public final OneTimeWorkRequest.Builder createWorkRequest() {
            Data inputData = (new Data.Builder()).build();
            Constraints constraints = (new Constraints.Builder()).setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker.class);
            builder.setConstraints(constraints).setInputData(inputData).setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.HOURS);
            return builder;
        }
    }

}
