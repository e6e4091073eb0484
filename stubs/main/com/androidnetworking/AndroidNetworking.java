// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking, not served
// here): the download requests the app makes, run with OkHttp and answered on the main thread.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

/**
 * Entry point: keeps the default OkHttp client and starts request builders.
 */
public final class AndroidNetworking {
    private static OkHttpClient defaultClient;

    private AndroidNetworking() {
    }

    /**
     * Sets the client used by requests that are not given their own.
     */
    public static void initialize(Context context, OkHttpClient okHttpClient) {
        defaultClient = okHttpClient;
    }

    static synchronized OkHttpClient getDefaultClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient();
        }
        return defaultClient;
    }

    /**
     * A download of url into dirPath/fileName.
     */
    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName, getDefaultClient());
    }
}
