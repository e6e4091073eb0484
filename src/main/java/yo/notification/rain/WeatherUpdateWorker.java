/*
 * Weather-refresh worker for rain notifications built on AbstractWeatherUpdateWorker. prepareWork
 * marks the controller as running and passes it the controller's location. shouldCheckWeather lets
 * the refresh proceed only when forecasts are enabled, a check is due or forced, it is outside
 * silence hours and the remote-config flag allows requests. complete keeps the running flag only
 * for a retry and reschedules the automatic check after a failure.
 */
package yo.notification.rain;

import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import lib.android.AppFlags;
import rs.lib.mp.Logger;

import lib.android.util.PathUtils;

import yo.host.Host;
import yo.host.prefs.ForecastSupport;
import yo.host.remoteconfig.RemoteConfigController;
import yo.notification.AbstractWeatherUpdateWorker;
import yo.notification.ListenableFutureKt;

public final class WeatherUpdateWorker extends AbstractWeatherUpdateWorker {


    public static final Companion COMPANION = new Companion(null);

    private final RainNotificationController controller;

    private RemoteConfigController remoteConfigController;

    public WeatherUpdateWorker(Context context, WorkerParameters workerParams) {
        super("RainCheckWeatherUpdateWorker", context, workerParams);

        controller = Host.geti().getRainNotificationController();

        remoteConfigController = Host.geti().getRemoteConfigController();
    }

    public static final class Companion {
        private Companion() {
        }


        /**
         * Cancels any WorkManager unique work named rain_check.
         */
        public final void cancel(Context context) {
            Logger.info("RainCheckWeatherUpdateWorker", "cancel");

            WorkManager workManager = WorkManager.getInstance(context);

            workManager.cancelUniqueWork("rain_check");
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }


    /**
     * Returns false, after logging why, in each of these cases: forecasts are disabled, the app is
     * restricted, no check is due today and none is forced, it is silence hours, or the
     * rain_notification_checks_weather remote flag is off. Silence hours win over a forced check.
     */
    private final boolean checkWeather() {
        boolean enabled = ForecastSupport.isEnabled() && !AppFlags.restricted;

        PathUtils.check(enabled, "Ouch!");

        boolean timeForCheck = controller.shouldCheckToday() || controller.isForced();

        if ((enabled && timeForCheck)) {
            boolean isSilenceTime = controller.isSilenceHours();
            if (isSilenceTime) {
                Logger.info("RainCheckWeatherUpdateWorker", "checkWeather: isSilenceTime=" + isSilenceTime + ". Cancelling ...");
                return false;
            }

            boolean weatherRequestsAllowed = remoteConfigController.getFlag("rain_notification_checks_weather");

            if (!weatherRequestsAllowed) {
                Logger.info("RainCheckWeatherUpdateWorker", "checkWeather: weatherRequestsAllowed=" + false + ". Cancelling ...");
                return false;
            }

            return true;
        } else {
            Logger.info("RainCheckWeatherUpdateWorker", "checkWeather: enabled=" + enabled + ", isTimeForCheck=" + timeForCheck + ". Cancelling ...");

            return false;
        }
    }

    @Override
    protected boolean shouldCheckWeather() {
        return this.checkWeather();
    }

    @Override
    protected void complete(ListenableFuture<Result> future) {
        // A cancelled future is not read, so result stays null.
        boolean cancelled = future.isCancelled();

        Result result = null;

        if (!cancelled) {
            result = ListenableFutureKt.getOrNull(future);
        }

        Logger.info("RainCheckWeatherUpdateWorker", "onFinished: cancelled=" + cancelled + ", result=" + result);

        // The running flag stays true only for Result.retry(), because the work will run again.
        // Success, failure, cancellation and a null result all clear it.
        controller.setRunning(Intrinsics.areEqual(result,  Result.retry()));

        if (Intrinsics.areEqual(result,  Result.retry())) {
            return;
        }

        // A null result, from cancellation or an unreadable future, clears the flag and returns
        // without rescheduling.
        if (result == null) {
            return;
        }
            
        // Only a failure reschedules the automatic check. A success needs no further action here.
        if (Intrinsics.areEqual(result,  Result.failure())) {
            controller.rescheduleAutomaticCheck();
        }
    }

    @Override
    protected void prepareWork() {
        Logger.debug("RainCheckWeatherUpdateWorker", "doOnStartWork");

        // The flag is set before the weather work starts, and complete clears it unless a retry
        // follows.
        controller.setRunning(true);

        setLocation(controller.getLocationController());
    }

    public static final void cancel(Context context) {
        COMPANION.cancel(context);
    }

}
