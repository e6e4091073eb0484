/*
 * Fetches the result of a server inference task with a GET on the server URL plus
 * "/sessionId/taskId" and turns the reply into an InferenceResult. An image content type yields
 * the raw mask bytes. A JSON content type is parsed into an InferenceStatus, which the parent task
 * uses to schedule another poll. Any other reply, HTTP error, parse failure or exception leaves
 * the result null and logs a named error, so a null getResult() after the run is the only failure
 * signal.
 */
package app.obrorio;

import java.io.InputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.JsonElement;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rs.lib.mp.http.HttpClientProvider;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.task.ResultTask;

import app.obrorio.debug.DebugLog;
import app.obrorio.inference.ServerInferenceLogger;
import app.obrorio.model.InferenceResult;
import app.obrorio.model.SkyMaskServer;
import app.obrorio.model.InferenceStatus;
import app.obrorio.model.ServerInferenceParams;

final class DownloadObroRioTask extends ResultTask<InferenceResult> {
    private final ServerInferenceParams taskParams;
    /**
     * Stays null until doRun recognises a reply, and the parent reads it through getResult once
     * this task finishes.
     */
    private InferenceResult result;

    public DownloadObroRioTask(ServerInferenceParams taskParams) {
        this.taskParams = taskParams;
    }

    @Override
    public InferenceResult getResult() {
        return this.result;
    }

    public void setResult(InferenceResult inferenceResult) {
        this.result = inferenceResult;
    }

    @Override
    public void doRun() {
        String sessionPart = "/" + taskParams.getSessionId();
        String taskPart = "/" + taskParams.getTaskId();
        Request request = new Request.Builder()
                .url(SkyMaskServer.getUrl() + sessionPart + taskPart)
                .get()
                .build();
        try {
            Response response = HttpClientProvider.getClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                ServerInferenceLogger.instance.logInferenceError("downloadMaskHttp");
                return;
            }
            ResponseBody body = response.body();
            InputStream stream;
            // The whole body is read into memory before the content type is checked. A missing
            // body gives null bytes, and then no result is set.
            byte[] bytes = body != null && (stream = body.byteStream()) != null ? ByteStreamsKt.readBytes(stream) : null;
            ResponseBody body2 = response.body();
            String contentType = "";
            if (body2 != null) {
                MediaType mediaType = body2.contentType();
                if (mediaType != null) {
                    contentType = mediaType.toString();
                }
            }
            if (bytes != null) {
                // Matching is a substring test, so both "image/png" and "image/jpeg" count as a
                // mask. A type containing neither "image" nor "json" is passed over here and
                // reported by the null check at the end.
                if (StringsKt.contains(contentType, "image", false)) {
                    ServerInferenceLogger.instance.logProcessingTime(response);
                    InferenceResult inferenceResult = new InferenceResult();
                    inferenceResult.setBytes(bytes);
                    setResult(inferenceResult);
                } else if (StringsKt.contains(contentType, "json", false)) {
                    JsonElement jsonElement = JsonUtils.parse(new String(bytes, Charsets.UTF_8));
                    // A null status means the JSON did not match the expected shape, and that is
                    // logged as its own error.
                    InferenceStatus status = InferenceStatus.Companion.fromJson(jsonElement);
                    if (status == null) {
                        ServerInferenceLogger.instance.logInferenceError("downloadMaskJsonParse");
                        return;
                    }
                    InferenceResult inferenceResult = new InferenceResult();
                    inferenceResult.setStatus(status);
                    setResult(inferenceResult);
                }
            }
        } catch (Exception e) {
            ServerInferenceLogger.instance.logInferenceError("downloadMaskIO");
            DebugLog.logException(e);
            return;
        }
        // The early returns above have already logged their own error, so this only catches a
        // missing body or an unrecognised content type.
        if (getResult() == null) {
            ServerInferenceLogger.instance.logInferenceError("downloadMask");
        }
    }
}
