package lib.android;

import android.content.Context;

import rs.lib.mp.task.Task2;

/**
 * Remote configuration (feature flags and thresholds): defaults from an XML resource, values
 * fetched from the server and then activated.
 */
public interface RemoteConfig {
    void init(boolean loadFromCacheOnStart);

    /** Fetches the values unless the cached ones are younger than minimumFetchIntervalSec. */
    Task2 createDownloadTask(long minimumFetchIntervalSec);

    default Task2 fetch(long minimumFetchIntervalSec) {
        return createDownloadTask(minimumFetchIntervalSec);
    }

    void activate();

    boolean getBoolean(String key);

    long getLong(String key);

    String getString(String key);

    Task2 createSetDefaultsTask(Context context, int xmlResourceId);
}
