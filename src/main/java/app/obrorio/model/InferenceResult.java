package app.obrorio.model;

/**
 * One answer of the sky-mask server: either the mask image bytes or a status to wait on.
 */
public final class InferenceResult {
    private byte[] bytes;
    private InferenceStatus status;

    public final byte[] getBytes() {
        return this.bytes;
    }

    public final void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public final InferenceStatus getStatus() {
        return this.status;
    }

    public final void setStatus(InferenceStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "InferenceResult(bytes=" + (bytes == null ? null : bytes.length) + ", status=" + status + ")";
    }
}
