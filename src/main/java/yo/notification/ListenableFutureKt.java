package yo.notification;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import rs.lib.mp.CrashReporter;

/**
 * Returns the future's value, or null if it could not be obtained.
 * Failures are passed to the crash reporter.
 */
public final class ListenableFutureKt {
  /**
   * Cancellation, failure and interruption each yield null after reporting, so null can also be a
   * real value of the future.
   */
  public static final <V> V getOrNull(ListenableFuture<V> future) {
    V result = null;
    try {
      result = future.get();
    } catch (CancellationException e) {
      CrashReporter.Companion.reportException(e);
    } catch (ExecutionException e) {
      CrashReporter.Companion.reportException(e);
    } catch (InterruptedException e) {
      CrashReporter.Companion.reportException(e);
    }
    return result;
  }
}
