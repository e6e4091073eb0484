/*
 * Tells the inference server that a session task is finished by posting an empty body to the
 * server URL followed by the session id, the task id and "/done". It runs as a thread task. The
 * response is only logged, and any exception is logged and swallowed, so the caller never sees a
 * failure.
 */
package app.obrorio;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import rs.lib.mp.Logger;
import rs.lib.mp.http.HttpClientProvider;
import rs.lib.mp.task.ThreadTask;

import app.obrorio.model.ServerInferenceParams;
import app.obrorio.model.SkyMaskServer;

public final class DisposeObroRioTask extends ThreadTask {
    private final ServerInferenceParams taskParams;

    public DisposeObroRioTask(ServerInferenceParams taskParams) {
        this.taskParams = taskParams;
    }

    @Override
    public void doRun() {
        Logger.logDebug("DisposeObroRioInferenceResultsTask", "doRun");
        String sessionPart = "/" + taskParams.getSessionId();
        String taskPart = "/" + taskParams.getTaskId();
        Request request = new Request.Builder()
                .url(SkyMaskServer.getUrl() + sessionPart + taskPart + "/done")
                .post(RequestBody.create(null, new byte[0]))
                .build();

        try {
            Response response = HttpClientProvider.getClient().newCall(request).execute();
            Logger.logDebug("DisposeObroRioInferenceResultsTask", "doRun: ok=" + response.isSuccessful());
        } catch (Exception e) {
            Logger.logThrowable(e);
            return;
        }
    }
}
