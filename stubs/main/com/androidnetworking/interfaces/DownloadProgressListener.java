// Stand-in for Fast Android Networking's DownloadProgressListener (see
// com.androidnetworking.AndroidNetworking).
package com.androidnetworking.interfaces;

/**
 * Download progress, called on the main thread; totalBytes is -1 when the size is unknown.
 */
public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
