package yo.host.worker;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Hands the completer to runTask. The worker is returned as the future's debug tag.
 */
public final class WeatherCachePurgeResolver implements CallbackToFutureAdapter.Resolver {
    public final WeatherCachePurgeWorker worker;

    public WeatherCachePurgeResolver(WeatherCachePurgeWorker worker) {
        this.worker = worker;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        WeatherCachePurgeWorker target = this.worker;
        target.runTask(completer);
        return target;
    }
}
