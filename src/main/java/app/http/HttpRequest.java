/*
 * Sends a user report as a form POST to the server's report_weather endpoint through one shared
 * OkHttp client and returns a Handle for the queued call. send captures the callback set at that
 * moment, so a later setCallback leaves requests already sent unchanged. OkHttp's background
 * answer goes through Handle.finish, which posts the result to the main looper and drops it if
 * cancel ran first.
 */
package app.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import yo.lib.model.server.LocationServer;

/**
 * Posts a user weather report (form parameters) to the app server's report_weather script. The
 * callback runs on the main thread with true for a 2xx answer and false for any other answer or a
 * network error; it is not called once the request's handle was cancelled.
 */
public final class HttpRequest {
    private static final OkHttpClient client = new OkHttpClient();

    private Function1<? super Boolean, Unit> callback;

    public final void setCallback(Function1<? super Boolean, Unit> callback) {
        this.callback = callback;
    }

    public static String getUrl() {
        String base = LocationServer.getServerUrl();
        // Every trailing slash is stripped, so a base ending in "//" still gives a single slash
        // before "api/report_weather".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/api/report_weather";
    }

    public final Handle send(Map<String, String> params) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        Request request = new Request.Builder().url(getUrl()).post(body.build()).build();
        final Handle handle = new Handle(client.newCall(request));
        // Copied into a local so each request keeps the callback it was sent with.
        final Function1<? super Boolean, Unit> callback = this.callback;
        handle.call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handle.finish(callback, false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean success = response.isSuccessful();
                // The body is never read; only the status code decides success, so it is closed at
                // once.
                response.close();
                handle.finish(callback, success);
            }
        });
        return handle;
    }

    /**
     * A request in flight.
     */
    public static final class Handle {
        private final Call call;
        /**
         * Written by cancel on any thread and read in the posted main-thread task, hence volatile.
         */
        private volatile boolean cancelled;

        Handle(Call call) {
            this.call = call;
        }

        public final void cancel() {
            this.cancelled = true;
            this.call.cancel();
        }

        public final boolean isCancelled() {
            return this.cancelled;
        }

        void finish(final Function1<? super Boolean, Unit> callback, final boolean success) {
            if (callback == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                // Checked when the task runs, so a cancel after the answer arrived but before this
                // runs still suppresses the callback.
                if (!cancelled) {
                    callback.invoke(success);
                }
            });
        }
    }
}
