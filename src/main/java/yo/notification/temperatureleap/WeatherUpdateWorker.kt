/*
 * Connects the host's temperatureLeap controller to the shared weather update worker. The
 * controller decides whether a check may run and supplies the location whose weather is loaded,
 * and completion is only logged with the future's cancelled state.
 */
package yo.notification.temperatureleap

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import rs.lib.mp.Logger
import yo.host.Host
import yo.notification.AbstractWeatherUpdateWorker

/**
 * First step of the leap check: loads the home forecast, unless a check is not allowed now.
 */
class WeatherUpdateWorker(context: Context, params: WorkerParameters) :
    AbstractWeatherUpdateWorker("TemperatureLeapWeatherUpdateWorker", context, params) {
    /**
     * The controller is read once, when the worker is constructed.
     */
    private val controller = Host.geti().temperatureLeap

    override fun shouldCheckWeather(): Boolean = controller.isCheckAllowed()

    override fun prepareWork() {
        setLocation(controller.getLocationInfo())
    }

    override fun complete(future: ListenableFuture<ListenableWorker.Result>) {
        Logger.info("TemperatureLeapWeatherUpdateWorker", "complete: cancelled=" + future.isCancelled)
    }
}
