package yo.host;

import android.content.Context;

import lib.android.AndroidApp;
import lib.android.BuildFlags;

import yo.host.worker.CheckShowcaseVersionWorker;
import yo.host.worker.WeatherCachePurgeWorker;

/**
 * Keeps the host's periodic background jobs registered once the model has loaded: the weather
 * cache purge and the showcase version check. Both are unique periodic works, so starting again
 * keeps the existing schedule.
 */
public class StateHolder {
    public void start() {
        // With background work disabled, nothing is scheduled at all.
        if (BuildFlags.disableBackgroundWork) {
            return;
        }
        Context context = AndroidApp.getInstance().getContext();
        WeatherCachePurgeWorker.enqueue(context);
        CheckShowcaseVersionWorker.enqueue(context);
    }
}
