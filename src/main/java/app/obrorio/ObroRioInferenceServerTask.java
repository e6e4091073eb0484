/*
 * Drives one server inference as a parent task. It either uploads a photo or, given existing
 * session and task ids, goes straight to downloading the result. A JSON status reply from the
 * upload or a download schedules a delay of the server's wait time, capped at 60 seconds, and then
 * another download. This repeats until image bytes land in maskBytes, the status is "failed", or a
 * download returns more than five statuses. Child tasks report back through their finish signals
 * and the static forward methods, any error ends the whole task through errorFinishThreadSafe, and
 * the time elapsed since doInit is logged when the task finishes.
 */
package app.obrorio;

import kotlin.Unit;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.RsError;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.ResultTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import lib.android.task.DelayTask;
import app.obrorio.debug.DebugLog;
import app.obrorio.inference.ServerInferenceLogger;
import app.obrorio.model.InferenceResult;
import app.obrorio.model.InferenceStatus;
import app.obrorio.model.ServerInferenceParams;

public final class ObroRioInferenceServerTask extends ParentTask {
    public static final Companion companion = new Companion(null);

    /**
     * Set only by the photo constructor, and its presence makes doInit upload rather than poll.
     */
    private byte[] photoBytes;
    private ServerInferenceParams taskParams;
    /**
     * Latest status from the server. Its params give the session and task ids that
     * submitDownloadMaskTask reads, so it must be set before any download is submitted.
     */
    private InferenceStatus inferenceStatus;

    private ResultTask<InferenceResult> downloadTask;
    private Task2 waitTask;
    /**
     * Counts JSON status replies from downloads only; the upload reply is not counted.
     */
    private int requestCount;

    /**
     * The final mask, set once image bytes arrive and left null on any error path.
     */
    private byte[] maskBytes;
    private long startTime;
    private boolean downloadFailed;

    public ObroRioInferenceServerTask() {
    }

    public ObroRioInferenceServerTask(byte[] photoBytes) {
        this.photoBytes = photoBytes;
        this.taskParams = null;
    }

    public ObroRioInferenceServerTask(ServerInferenceParams taskParams) {
        this.photoBytes = null;
        this.taskParams = taskParams;
    }

    public final InferenceStatus getInferenceStatus() {
        return inferenceStatus;
    }

    public final byte[] getMaskBytes() {
        return maskBytes;
    }

    private final void handleDownloadMaskResult(InferenceResult result) {
        InferenceStatus status;
        // Checked first so that a download finishing late does not end an already cancelled task
        // with an error.
        if (isCancelled()) {
            return;
        }

        DebugLog.logDebug("ObroRioInferenceServerTask", "handleDownloadMaskResult: " + result);
        if (result == null) {
            // A null result comes from any download failure inside DownloadObroRioTask.
            errorFinishThreadSafe(new RsError("maskDownloadError", (String) null, (String) null));
            return;
        }

        // A result carries either image bytes or a status. Bytes end the loop by storing the mask,
        // while a status counts as one more poll.
        status = result.getStatus();
        if (status == null) {
            byte[] bytes = result.getBytes();
            if (bytes == null) {
                errorFinishThreadSafe(new RsError("maskDownloadError", (String) null, (String) null));
                return;
            }
            // No further child is submitted after the mask is stored.
            maskBytes = bytes;
            return;
        }

        requestCount++;
        handleTaskStatus(status);
    }

    private final void handleTaskStatus(InferenceStatus status) {
        DebugLog.logDebug("ObroRioInferenceServerTask", "handleTaskStatus: status=" + status + ", requestCount=" + requestCount);
        // A "failed" status ends the task at once and passes the server's message on in the error.
        if (Intrinsics.areEqual("failed", status.getStatus())) {
            errorFinishThreadSafe(new RsError("inferenceError", status.getMessage(), null));
            return;
        }

        // Example: the sixth status from a download makes requestCount 6, which exceeds 5, so the
        // task ends with maskDownloadError instead of waiting again.
        if (requestCount > 5) {
            ServerInferenceLogger.instance.logInferenceError("coupons_" + 5);
            errorFinishThreadSafe(new RsError("maskDownloadError", (String) null, (String) null));
            return;
        }


        inferenceStatus = status;
        ServerInferenceLogger.instance.logTotalTime(status.getWaitTime());
        submitWaitTask(status.getWaitTime());
    }

    /**
     * Unlike download results, upload statuses do not increment requestCount, and a result with
     * neither bytes nor a status is ignored here rather than treated as an error.
     */
    private final void handleUploadPhotoResult(InferenceResult result) {
        DebugLog.logDebug("ObroRioInferenceServerTask", "handleUploadPhotoResult: " + result);
        // Bytes are checked before cancellation, so an image reply is stored even if the task was
        // cancelled.
        byte[] bytes = result.getBytes();
        if (bytes != null) {
            maskBytes = bytes;
            return;
        }
        if (isCancelled()) {
            return;
        }
        InferenceStatus status = result.getStatus();
        if (status == null) {
            return;
        }

        if (Intrinsics.areEqual("failed", status.getStatus())) {
            errorFinishThreadSafe(new RsError("inferenceError", status.getMessage(), null));
            return;
        }


        inferenceStatus = status;
        ServerInferenceLogger.instance.logTotalTime(status.getWaitTime());
        submitWaitTask(status.getWaitTime());
    }

    private final void onUploadPhotoError() {
        DebugLog.logDebug("ObroRioInferenceServerTask", "onUploadPhotoError:");
        this.errorFinishThreadSafe(new RsError("error", (String) null, (String) null));
    }


    private final void onWaitTaskFinish() {
        DebugLog.logDebug("ObroRioInferenceServerTask", "onWaitTaskFinish");
        if (isCancelled()) {
            return;
        }

        if (downloadFailed) {
            this.errorFinishThreadSafe(new RsError("maskDownloadError", (String) null, (String) null));
            return;
        }

        submitDownloadMaskTask();
    }

    /**
     * Builds a download for the session and task held in inferenceStatus and routes its result
     * back through forwardDownloadResult when it finishes. It throws if no status with params has
     * been recorded.
     */
    private final void submitDownloadMaskTask() {
        DebugLog.logDebug("ObroRioInferenceServerTask", "submitDownloadMaskTask");
        InferenceStatus inferenceStatus = this.inferenceStatus;
        ServerInferenceParams params = inferenceStatus == null ? null : inferenceStatus.getParams();
        if (params == null) {
            throw new IllegalStateException("Required value was null.");
        }
        DownloadObroRioTask downloadObroRioTask = new DownloadObroRioTask(params);
        this.downloadTask = downloadObroRioTask;

        downloadObroRioTask.onFinishSignal.add((e) -> {
            ResultTask<InferenceResult> downloadTask = ObroRioInferenceServerTask.getDownloadTask(this);
            if (downloadTask == null) {
                throw new IllegalStateException("Required value was null.");
            }

            ObroRioInferenceServerTask.forwardDownloadResult(this, downloadTask.getResult());

            return Unit.INSTANCE;
        }
        );
        add(downloadObroRioTask, true);
    }

    private final void submitUploadPhotoTask() {
        DebugLog.logDebug("ObroRioInferenceServerTask", "submitUploadPhotoTask:");

        byte[] bytes = photoBytes;
        if (bytes == null) {
            throw new IllegalStateException("Required value was null.");
        }
        UploadPhotoTask upload = new UploadPhotoTask(bytes);
        // A null upload result is how UploadPhotoTask signals any failure, so it is routed to the
        // error handler.
        upload.onFinishSignal.add((e) -> {
            InferenceResult result = upload.getResult();
            if (result == null) {
                ObroRioInferenceServerTask.forwardUploadError(this);
            } else {
                ObroRioInferenceServerTask.forwardUploadResult(this, result);
            }
            return Unit.INSTANCE;
        });
        add(upload, true);
    }

    /**
     * Example: a wait time of 90000 ms is logged as 90 sec, but the delay itself is capped at
     * 60000 ms.
     */
    private final void submitWaitTask(long waitTime) {
        DebugLog.logDebug("ObroRioInferenceServerTask", "submitWaitTask: " + waitTime + " (" + (waitTime / 1000) + " sec)");
        ServerInferenceLogger.instance.logInferenceStep("wait", waitTime);
        Task2 waitTask = new DelayTask(RangesKt.coerceAtMost(waitTime, 60000L));
        waitTask.onFinishSignal.add((e) -> {
            ObroRioInferenceServerTask.forwardWaitFinished(this);
            return Unit.INSTANCE;
        });
        // The lambda above calls onWaitTaskFinish, which either errors out or submits the next
        // download.
        this.waitTask = waitTask;
        add(waitTask);
    }

    /**
     * These static helpers let the child-task lambdas reach the private handlers and the download
     * task of the given instance.
     */
    public static final ResultTask<InferenceResult> getDownloadTask(ObroRioInferenceServerTask task) {
        return task.downloadTask;
    }

    public static final void forwardDownloadResult(ObroRioInferenceServerTask task, InferenceResult result) {
        task.handleDownloadMaskResult(result);
    }

    public static final void forwardUploadResult(ObroRioInferenceServerTask task, InferenceResult result) {
        task.handleUploadPhotoResult(result);
    }

    public static final void forwardUploadError(ObroRioInferenceServerTask task) {
        task.onUploadPhotoError();
    }

    public static final void forwardWaitFinished(ObroRioInferenceServerTask task) {
        task.onWaitTaskFinish();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        // startTime is set in doInit, so the logged total covers the upload, every wait and every
        // download.
        ServerInferenceLogger.instance.logInferenceStep("total", PlatformKt.getTimeMillis() - startTime);
    }

    @Override
    protected void doInit() {
        startTime = PlatformKt.getTimeMillis();

        // Photo bytes take priority; the ids-only path skips the upload entirely.
        if (photoBytes != null) {
            submitUploadPhotoTask();
        } else if (taskParams != null) {
            ServerInferenceParams params = this.taskParams;
            if (params == null) {
                throw new IllegalStateException("Required value was null.");
            }

            // A status built from the given params lets submitDownloadMaskTask read the ids just
            // as if an upload had returned them.
            inferenceStatus = new InferenceStatus(1L, params, null, null);
            submitDownloadMaskTask();
        } else {
            // The no-argument constructor leaves both inputs null, so initialising such a task
            // always fails here.
            throw new Error("Not implemented");
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
