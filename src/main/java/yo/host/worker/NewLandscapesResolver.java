/*
 * Bridges CallbackToFutureAdapter.getFuture to CheckNewLandscapesWorker. The completer goes to the
 * worker's startWorkAsync, and the worker itself is returned as the future's debug tag.
 */
package yo.host.worker;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class NewLandscapesResolver implements CallbackToFutureAdapter.Resolver {
    public final CheckNewLandscapesWorker worker;

    public NewLandscapesResolver(CheckNewLandscapesWorker worker) {
        this.worker = worker;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        CheckNewLandscapesWorker target = this.worker;
        target.startWorkAsync(completer);
        return target;
    }
}
