package app.obrorio.model;

/**
 * Where the sky-mask server keeps one inference: the session and task ids that the poll
 * (q_sky_mask/&lt;session&gt;/&lt;task&gt;) and the dispose (.../done) requests name.
 */
public final class ServerInferenceParams {
    private final String sessionId;
    private final String taskId;

    public ServerInferenceParams(String sessionId, String taskId) {
        this.sessionId = sessionId;
        this.taskId = taskId;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final String getTaskId() {
        return this.taskId;
    }

    @Override
    public String toString() {
        return "ServerInferenceParams(sessionId=" + sessionId + ", taskId=" + taskId + ")";
    }
}
