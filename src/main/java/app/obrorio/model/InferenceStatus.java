package app.obrorio.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * The sky-mask server's answer while a mask is not ready: status ("queued", "processing" or
 * "failed"), an optional message, the time in ms to wait before asking again, and the params of
 * the inference to ask about. JSON keys: status, message, wait_time, session_id, task_id.
 */
public final class InferenceStatus {
    public static final Companion Companion = new Companion(null);
    private final long waitTime;
    private final ServerInferenceParams params;
    private final String status;
    private final String message;

    public InferenceStatus(long waitTime, ServerInferenceParams params, String status, String message) {
        this.waitTime = waitTime;
        this.params = params;
        this.status = status;
        this.message = message;
    }

    public final long getWaitTime() {
        return this.waitTime;
    }

    public final ServerInferenceParams getParams() {
        return this.params;
    }

    public final String getStatus() {
        return this.status;
    }

    public final String getMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        return "InferenceStatus(status=" + status + ", waitTime=" + waitTime + ", params=" + params + ", message=" + message + ")";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Null when the json is not an object or has no status. Params are set only when both ids
         * are present.
         */
        public final InferenceStatus fromJson(JsonElement json) {
            if (!(json instanceof JsonObject)) {
                return null;
            }
            String status = JsonUtils.getString(json, "status");
            if (status == null) {
                return null;
            }
            String sessionId = JsonUtils.getString(json, "session_id");
            String taskId = JsonUtils.getString(json, "task_id");
            ServerInferenceParams params = sessionId != null && taskId != null ? new ServerInferenceParams(sessionId, taskId) : null;
            return new InferenceStatus(JsonUtils.getLong(json, "wait_time", 0L), params, status, JsonUtils.getString(json, "message"));
        }
    }
}
