// Stand-in for Fast Android Networking's HttpLoggingInterceptor (see
// com.androidnetworking.AndroidNetworking); the logging itself is OkHttp's logging-interceptor.
package com.androidnetworking.interceptors;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Logs requests and responses at the chosen level (NONE by default).
 */
public final class HttpLoggingInterceptor implements Interceptor {
    private final okhttp3.logging.HttpLoggingInterceptor delegate;

    public HttpLoggingInterceptor() {
        this(message -> Log.d("OkHttp", message));
    }

    public HttpLoggingInterceptor(Logger logger) {
        this.delegate = new okhttp3.logging.HttpLoggingInterceptor(logger::log);
    }

    public HttpLoggingInterceptor setLevel(Level level) {
        this.delegate.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.valueOf(level.name()));
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return this.delegate.intercept(chain);
    }

    public enum Level {
        NONE,
        BASIC,
        HEADERS,
        BODY
    }

    public interface Logger {
        void log(String message);
    }
}
