/*
 * Runs as the rollback callback of the location load transaction. It logs an IllegalStateException
 * to the crash reporter, then finishes the owning LocationMapLoadTask with an error.
 */
package yo.lib.mp.model.location;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.RsError;

final class LocationLoadErrorHandler extends Lambda implements Function0 {
    final LocationMapLoadTask task;

    LocationLoadErrorHandler(LocationMapLoadTask task) {
        super(0);
        this.task = task;
    }

    @Override
    public Object invoke() {
        reportError();
        // Function0 must return a value, and Unit stands for none.
        return Unit.INSTANCE;
    }

    public final void reportError() {
        CrashReporter.Companion.logException(new IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."));
        this.task.errorFinish(new RsError("error", "Error"));
    }
}
