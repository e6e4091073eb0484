/*
 * A WorkManager worker that runs the host's leap check and then reports success. The returned
 * future is already complete when startWork returns, because the check runs inside the future's
 * callback.
 */
package yo.notification.temperatureleap

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import rs.lib.mp.Logger
import yo.host.Host

/**
 * Second step of the leap check: with fresh weather, looks for a leap and notifies.
 */
class NotificationWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    override fun startWork(): ListenableFuture<Result> {
        Logger.info("TemperatureLeapNotificationWorker", "startWork")
        // Success is set even when the check finds no leap; the returned string only labels the
        // future.
        return CallbackToFutureAdapter.getFuture { completer ->
            Host.geti().temperatureLeap.performLeapCheck()
            completer.set(Result.success())
            "TemperatureLeapNotificationWorker"
        }
    }
}
