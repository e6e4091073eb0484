package yo.host.worker;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Hands the completer to the worker's startWorkAsync. The worker is returned as the future's debug
 * tag.
 */
public final class ShowcaseVersionResolver implements CallbackToFutureAdapter.Resolver {
    public final CheckShowcaseVersionWorker worker;

    public ShowcaseVersionResolver(CheckShowcaseVersionWorker worker) {
        this.worker = worker;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        CheckShowcaseVersionWorker target = this.worker;
        target.startWorkAsync(completer);
        return target;
    }
}
