// Stand-in for Fast Android Networking's DownloadListener (see com.androidnetworking.AndroidNetworking).
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Result of a download, called on the main thread.
 */
public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError error);
}
