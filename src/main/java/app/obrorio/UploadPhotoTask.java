/*
 * Uploads a JPEG photo to the inference server as a multipart form POST, with the client id as a
 * query parameter, and turns the reply into an InferenceResult. An image reply gives the mask
 * bytes at once. A JSON reply is parsed into an InferenceStatus that tells the parent how long to
 * wait before polling. UploadProgressListener times the upload through ProgressRequestBody
 * callbacks, and it shares the start time with this task through a LongRef. Every failure leaves
 * the result null and logs a named error.
 */
package app.obrorio;

import java.io.IOException;
import java.io.InputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.JsonElement;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.http.HttpClientProvider;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.task.ResultTask;

import app.host.server.api.client.ClientIdProvider;
import app.obrorio.debug.DebugLog;
import app.obrorio.inference.ServerInferenceLogger;
import app.obrorio.model.InferenceResult;
import app.obrorio.model.SkyMaskServer;
import app.obrorio.model.InferenceStatus;
import yo.valdero.upload.ProgressRequestBody;

final class UploadPhotoTask extends ResultTask<InferenceResult> {
    private final byte[] photoBytes;
    /**
     * Null until a recognised reply arrives, and the parent treats a null result as an upload
     * error.
     */
    private InferenceResult result;

    public UploadPhotoTask(byte[] photoBytes) {
        super();
        this.photoBytes = photoBytes;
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
        // The photo goes in a part named "file" with an image/jpeg type, and the k_blur and s_blur
        // fields are sent as the string "1".
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "photo.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), photoBytes))
                .addFormDataPart("k_blur", "1")
                .addFormDataPart("s_blur", "1")
                .build();

        String urlParams = "cid=" + ClientIdProvider.Companion.getClientId();
        // A mutable holder, so the listener can record when sending begins and read that time on
        // completion. It stays 0 until onStart runs.
        Ref.LongRef startTime = new Ref.LongRef();
        UploadProgressListener uploadListener = new UploadProgressListener(requestBody, startTime);

        // The form body is wrapped so that the listener's callbacks fire while OkHttp writes the
        // request.
        Request request = new Request.Builder()
                .url(SkyMaskServer.getUrl() + "?" + urlParams)
                .post(new ProgressRequestBody(requestBody, uploadListener))
                .build();

        try {
            Response response = HttpClientProvider.getClient().newCall(request).execute();

            if (!response.isSuccessful()) {
                ServerInferenceLogger.instance.logInferenceError("photoUploadHttp");
                return;
            }

            ResponseBody body = response.body();
            InputStream stream;
            // Same parsing as DownloadObroRioTask; any change here should be mirrored there.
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
                // The same substring test as the download: an image type gives bytes, a JSON type
                // gives a status, and anything else leaves the result null.
                if (StringsKt.contains(contentType, "image", false)) {
                    ServerInferenceLogger.instance.logProcessingTime(response);
                    InferenceResult inferenceResult = new InferenceResult();
                    inferenceResult.setBytes(bytes);
                    setResult(inferenceResult);
                } else if (StringsKt.contains(contentType, "json", false)) {
                    JsonElement jsonElement = JsonUtils.parse(new String(bytes, Charsets.UTF_8));
                    InferenceStatus status = InferenceStatus.Companion.fromJson(jsonElement);
                    if (status == null) {
                        ServerInferenceLogger.instance.logInferenceError("photoUploadJsonParse");
                        return;
                    }
                    InferenceResult inferenceResult = new InferenceResult();
                    inferenceResult.setStatus(status);
                    setResult(inferenceResult);
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
            ServerInferenceLogger.instance.logInferenceError("photoUploadIO");
            return;
        }

        // Only a missing body or an unrecognised content type reaches here without a result,
        // because the earlier failures returned after logging.
        if (getResult() == null) {
            ServerInferenceLogger.instance.logInferenceError("photoUpload");
        }
    }

    /**
     * Times the upload: onStart stores the start time in the shared holder and onComplete logs the
     * elapsed milliseconds, while onProgress ignores progress updates.
     */
    static final class UploadProgressListener implements ProgressRequestBody.ProgressListener {
        final RequestBody requestBody;
        final Ref.LongRef startTime;

        UploadProgressListener(RequestBody requestBody, Ref.LongRef startTime) {
            this.requestBody = requestBody;
            this.startTime = startTime;
        }

        @Override
        public void onComplete() {
            DebugLog.logDebug("ObroRioInferenceServerTask", "photo upload finished");
            // If onStart never ran, startTime is still 0, and the logged figure is the raw current
            // time.
            ServerInferenceLogger.instance.logInferenceStep("photo upload", PlatformKt.getTimeMillis() - startTime.element);
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onStart() {
            long contentLength;
            try {
                // contentLength can throw IOException, which is rethrown unchanged through
                // sneakyThrow.
                contentLength = requestBody.contentLength();
            } catch (IOException e) {
                // I/O errors propagate unchanged, without wrapping
                throw sneakyThrow(e);
            }
            DebugLog.logDebug("ObroRioInferenceServerTask", "photo upload started: " + contentLength + " bytes ");
            // The start time is taken after the size lookup and the log, so onComplete's elapsed
            // time leaves them out.
            startTime.element = PlatformKt.getTimeMillis();
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
