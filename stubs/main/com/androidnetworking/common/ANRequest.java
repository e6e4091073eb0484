// Stand-in for Fast Android Networking's ANRequest (see com.androidnetworking.AndroidNetworking):
// a file download run as an OkHttp call, written straight to dirPath/fileName, with progress and
// the result handed to the listeners on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One download request. The listeners are read when a callback runs, so destroy() stops all
 * later callbacks; the result (complete or error) is delivered at most once.
 */
public class ANRequest<T extends ANRequest> {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Map<String, String> headers;
    private final boolean noCache;
    private final OkHttpClient client;
    private volatile DownloadProgressListener progressListener;
    private volatile DownloadListener downloadListener;
    private Call call;
    private volatile boolean cancelled;
    private boolean delivered;

    ANRequest(DownloadBuilder builder) {
        this.url = builder.url;
        this.dirPath = builder.dirPath;
        this.fileName = builder.fileName;
        this.headers = builder.headers;
        this.noCache = builder.noCache;
        this.client = builder.client;
    }

    public T setDownloadProgressListener(DownloadProgressListener listener) {
        this.progressListener = listener;
        return (T) this;
    }

    public void startDownload(DownloadListener listener) {
        this.downloadListener = listener;
        Request.Builder request = new Request.Builder().url(this.url);
        for (Map.Entry<String, String> header : this.headers.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        if (this.noCache) {
            request.cacheControl(new CacheControl.Builder().noStore().build());
        }
        synchronized (this) {
            this.call = this.client.newCall(request.build());
        }
        this.call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(new ANError(cancelled ? ANError.REQUEST_CANCELLED_ERROR : ANError.CONNECTION_ERROR, 0, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful()) {
                        String errorBody = body != null ? body.string() : null;
                        deliverError(new ANError(ANError.RESPONSE_FROM_SERVER_ERROR, response.code(), errorBody, null));
                        return;
                    }
                    saveBody(body);
                    deliverComplete();
                } catch (IOException e) {
                    deliverError(new ANError(cancelled ? ANError.REQUEST_CANCELLED_ERROR : ANError.CONNECTION_ERROR, 0, null, e));
                } finally {
                    response.close();
                }
            }
        });
    }

    private void saveBody(ResponseBody body) throws IOException {
        File dir = new File(this.dirPath);
        dir.mkdirs();
        long total = body.contentLength();
        long done = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(new File(dir, this.fileName))) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                postProgress(done, total);
            }
        }
    }

    private void postProgress(final long done, final long total) {
        mainHandler.post(() -> {
            DownloadProgressListener listener = this.progressListener;
            if (listener != null && !this.cancelled) {
                listener.onProgress(done, total);
            }
        });
    }

    private void deliverComplete() {
        mainHandler.post(() -> {
            if (!markDelivered()) {
                return;
            }
            DownloadListener listener = this.downloadListener;
            if (listener == null) {
                return;
            }
            if (this.cancelled) {
                listener.onError(new ANError(ANError.REQUEST_CANCELLED_ERROR, 0, null, null));
            } else {
                listener.onDownloadComplete();
            }
        });
    }

    private void deliverError(final ANError error) {
        mainHandler.post(() -> {
            if (!markDelivered()) {
                return;
            }
            DownloadListener listener = this.downloadListener;
            if (listener != null) {
                listener.onError(error);
            }
        });
    }

    private synchronized boolean markDelivered() {
        if (this.delivered) {
            return false;
        }
        this.delivered = true;
        return true;
    }

    /**
     * Stops the call; the listener, if still set, gets a "requestCancelledError".
     */
    public void cancel(boolean forceCancel) {
        // forceCancel is ignored, so every call cancels; in the library, a request with a
        // cancelling-percentage threshold set is left running once its progress has reached that
        // threshold, unless forceCancel is true.
        this.cancelled = true;
        Call current;
        synchronized (this) {
            current = this.call;
        }
        if (current != null) {
            current.cancel();
        }
        deliverError(new ANError(ANError.REQUEST_CANCELLED_ERROR, 0, null, null));
    }

    /**
     * Drops the listeners; no callback runs after this.
     */
    public void destroy() {
        this.progressListener = null;
        this.downloadListener = null;
    }

    /**
     * Builder of a download request; see AndroidNetworking.download.
     */
    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private boolean noCache;
        private OkHttpClient client;
        private Object tag;
        private Priority priority = Priority.MEDIUM;

        public DownloadBuilder(String url, String dirPath, String fileName, OkHttpClient client) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
            this.client = client;
        }

        /**
         * The tag is only stored and nothing reads it, whereas the library lets
         * AndroidNetworking.cancel(tag) cancel every request carrying that tag.
         */
        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public DownloadBuilder doNotCacheResponse() {
            this.noCache = true;
            return this;
        }

        /**
         * The priority is only stored and never read, so the order of requests is whatever
         * OkHttp's dispatcher gives; the library runs its requests on an executor ordered by this
         * priority.
         */
        public DownloadBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public DownloadBuilder addHeaders(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
