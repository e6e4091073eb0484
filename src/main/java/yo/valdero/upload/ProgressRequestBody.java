/*
 * Passes the delegate's type and length through unchanged and, when writing, routes the delegate's
 * bytes through a counting sink wrapped in a buffer, so each chunk that reaches the real sink
 * reports a percentage.
 */
package yo.valdero.upload;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Wraps a request body and reports upload progress: onStart before the first byte, onProgress
 * with the percent written, onComplete after the last byte.
 */
public final class ProgressRequestBody extends RequestBody {
    private final RequestBody delegate;
    private final ProgressListener listener;

    public interface ProgressListener {
        void onStart();

        void onProgress(int progress);

        void onComplete();
    }

    public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return this.delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return this.delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing; with an unknown length (-1) or zero, only onStart and
        // onComplete are called.
        final long total = contentLength();
        this.listener.onStart();
        Sink counting = new ForwardingSink(sink) {
            private long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                this.written += byteCount;
                if (total > 0) {
                    // Multiplying before dividing keeps the percentage exact in whole numbers:
                    // e.g. 30,000 of 120,000 bytes gives 25.
                    ProgressRequestBody.this.listener.onProgress((int) (this.written * 100 / total));
                }
            }
        };
        BufferedSink bufferedSink = Okio.buffer(counting);
        this.delegate.writeTo(bufferedSink);
        // The flush pushes the buffered tail through the counting sink, so the last progress call
        // comes before onComplete; if the delegate throws, onComplete is not called.
        bufferedSink.flush();
        this.listener.onComplete();
    }
}
