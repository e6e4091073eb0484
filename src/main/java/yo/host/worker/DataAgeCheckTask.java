/*
 * Decides whether a queued weather report is still worth sending. It rebuilds WeatherWorkerData
 * from the worker's input and compares the observation's age with the allowed holding time. It
 * then either cancels the worker's future or hands the same input to ReportWeatherWorker.send.
 */
package yo.host.worker;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;

import rs.lib.mp.MainThreadTask;
import rs.lib.mp.time.Clock;
import rs.lib.mp.Logger;

public final class DataAgeCheckTask implements MainThreadTask {
    final ReportWeatherWorker worker;

    final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

    DataAgeCheckTask(ReportWeatherWorker worker, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        this.worker = worker;
        this.completer = completer;
    }

    @Override
    public void run() {
        Data inputData = this.worker.getInputData();
        WeatherWorkerData weatherData = WeatherWorkerData.companion.fromWorkerData(inputData);
        // Example: observed 600000 ms ago with a hold of 300000 ms gives 600000 > 300000, so the
        // report is dropped. An absent holdFor reads as 0, so any positive age drops it.
        long age = Clock.now() - weatherData.getGmt();
        if (age > weatherData.getKeepWeatherMs()) {
            Logger.log("ReportWeatherWorker", "skipping work because data is too old - " + age + " ms");
            // Cancelling the completer cancels the future, which sends
            // ReportWeatherWorker.onFutureDone into its cancel branch.
            this.completer.setCancelled();
        } else {
            ReportWeatherWorker target = this.worker;
            Data data = target.getInputData();
            ReportWeatherWorker.sendInputData(target, data);
        }
    }
}
