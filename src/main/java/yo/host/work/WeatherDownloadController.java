/*
 * Keeps WorkManager's weather-download work in line with what currently needs weather data.
 * scheduleDownloads gathers the needed downloads into a map keyed "locationId/requestId": first
 * the home location when serviceRunning() or hasPendingTasks() is true, then every stored widget.
 * It cancels each unfinished work tagged WeatherDownloadWorker.TAG that belongs to none of those
 * keys and, when LocationSettingsNavigator.enabled is set, enqueues one download per entry.
 * start() runs that pass once and then subscribes listeners so that each relevant change repeats
 * it. The current and forecast flags are rebuilt on each pass and read through their getters.
 */
package yo.host.work;

import android.annotation.TargetApi;
import android.os.Build;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import kotlin.jvm.internal.Intrinsics;

import lib.android.AndroidLogger;
import lib.android.system.settings.LocationSettingsNavigator;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Logger;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

import yo.host.Host;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.settings.DebugConfig;
import yo.host.prefs.ForecastSupport;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationIdUtils;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.widget.WidgetInfo;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class WeatherDownloadController {
    /**
     * Starts true and is recomputed only by jobListener. While it is false, scheduleDownloads
     * cancels all unfinished tagged work and enqueues nothing.
     */
    private boolean downloadEnabled = true;
    /**
     * True after a pass in which the home location needs a forecast. That happens through the
     * serviceRunning()/hasPendingTasks() branch when forecasts are supported, or through a "#home"
     * widget of type 3 or 6.
     */
    private boolean forecast;
    /**
     * True after a pass in which the home location needs current data. That happens through the
     * same branch, or through any widget whose raw location id is "#home".
     */
    private boolean current;
    /**
     * Registered on busyChangeSignal by start(). It logs serviceRunning() and reruns the whole
     * pass, since that value decides whether the home entries are added.
     */
    private final LibEventListener<LibEvent> ongoingListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            boolean b = Host.getInstance().serviceRunning();
            AndroidLogger.info(Intrinsics.stringPlus("onOngoingNotificationSwitch(), b=", b));
            WeatherDownloadController.this.scheduleDownloads();
        }
    };
    /**
     * Registered on pausedSignal. hasPendingTasks() is the other condition for adding the home
     * entries, and it also selects the "wallpaper" client item.
     */
    private final LibEventListener<LibEvent> wallpaperListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            boolean b = Host.getInstance().hasPendingTasks();
            AndroidLogger.info(Intrinsics.stringPlus("onWallpaperInstalledSwitch(), b=", b));
            WeatherDownloadController.this.scheduleDownloads();
        }
    };
    /**
     * Registered on the widget store's changed signal, because the widget list drives the
     * per-location entries.
     */
    private final LibEventListener<Object> widgetListener = new LibEventListener<Object>() {
        @Override
        public void onEvent(Object event) {
            AndroidLogger.info("onWidgetInfosChange()");
            WeatherDownloadController.this.scheduleDownloads();
        }
    };
    /**
     * Registered on the remote config's change signal. It recomputes downloadEnabled before
     * rescheduling, so a disable takes effect in that same pass.
     */
    private final LibEventListener<Object> jobListener = new LibEventListener<Object>() {
        @Override
        public void onEvent(Object event) {
            RemoteConfigController config = Host.getInstance().getWidgetPreferences();
            // Downloads are disabled only when both values are true: forbidden=true and flag=true
            // give enabled=false, and any other combination gives true.
            boolean enabled = !(config.isAggressiveBackgroundDownloadForbidden()
                && config.getFlag("disable_job_controller_if_aggressive_background_download_allowed"));
            WeatherDownloadController.this.downloadEnabled = enabled;
            WeatherDownloadController.this.scheduleDownloads();
        }
    };

    /**
     * Shared by the Options change signal and the location manager's change signal; either signal
     * just reruns the pass.
     */
    private final LibEventListener<LibEvent> optionsListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent event) {
            WeatherDownloadController.this.scheduleDownloads();
        }
    };

    public final boolean getForecast() {
        return forecast;
    }

    public final boolean getCurrent() {
        return current;
    }

    /**
     * Runs synchronously and blocks on each Future.get() of the WorkManager queries. The order
     * matters: the needed set is built first, then the ids of the unique works for that set are
     * collected, and only then is everything else cancelled. This way, work that belongs to a
     * needed key is not cancelled. Any exception, checked or not, leaves through rethrow.
     */
    private void scheduleDownloads() {
        try {
            WorkManager workManager = WorkManager.getInstance(Host.getInstance().getContext());
            LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
            // Requested once, up front. Its list is read before anything is enqueued in this call,
            // so work enqueued below never appears in it.
            Future<List<WorkInfo>> workInfoListFuture = workManager.getWorkInfosByTag(WeatherDownloadWorker.TAG);

            // When disabled, all unfinished work is cancelled, enqueued work included, and
            // no new work is started.
            if (!downloadEnabled) {
                for (WorkInfo workInfo : workInfoListFuture.get()) {
                    if (!workInfo.getState().isFinished()) {
                        workManager.cancelWorkById(workInfo.getId());
                    }
                }
                return;
            }

            // update home and client locations
            DebugConfig config = Host.getInstance().getModel();
            // Keyed like DownloadInfo.getKey(). A location and request id that come up more than
            // once produce one entry and one enqueue.
            Map<String, DownloadInfo> needed = new HashMap<>();

            // add home location if something uses it
            boolean isOngoingNotificationShown = Host.getInstance().serviceRunning();
            boolean isWallpaperShown = Host.getInstance().hasPendingTasks();
            // Reset on each pass so that the flags describe only the latest computation.
            current = false;
            forecast = false;

            if (isOngoingNotificationShown || isWallpaperShown) {
                String clientItem;
                // When both conditions hold, "wallpaper" is chosen over "notification" as the
                // client item recorded for the home entries.
                if (isWallpaperShown) {
                    clientItem = "wallpaper";
                } else if (isOngoingNotificationShown) {
                    clientItem = "notification";
                } else {
                    throw new IllegalStateException("Unexpected clientItem");
                }
                current = true;
                // The home location is keyed by getKey(), for example "abc/current", so a home
                // widget that resolves to the same id shares this entry.
                DownloadInfo homeCurrentInfo = new DownloadInfo(locationManager.getHomeId(), "current", clientItem);
                needed.put(homeCurrentInfo.getKey(), homeCurrentInfo);
                // The home forecast entry is added only when ForecastSupport.isSupported(), while
                // the current entry is always added in this branch.
                if (ForecastSupport.isSupported()) {
                    forecast = true;
                    DownloadInfo homeForecastInfo = new DownloadInfo(locationManager.getHomeId(), "forecast", clientItem);
                    needed.put(homeForecastInfo.getKey(), homeForecastInfo);
                }
            }
            List<WidgetInfo> needWidgetUpdateInfos = config.getWidgetInstanceStore().getWidgets();
            int n = needWidgetUpdateInfos.size();
            for (int i = 0; i < n; ++i) {
                WidgetInfo widgetInfo = needWidgetUpdateInfos.get(i);
                // Compared before normalization, so only the literal "#home" id sets the flags.
                // Other ids that resolve to the home location do not.
                boolean isClientHome = Intrinsics.areEqual("#home", widgetInfo.locationId);
                if (isClientHome) {
                    current = true;
                }
                // A widget whose id does not resolve throws here, and the exception leaves the
                // pass before any cancel or enqueue.
                String locationId = locationManager.resolveId(LocationIdUtils.normalizeId(widgetInfo.locationId));
                if (locationId == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                String key = locationId + "/" + "current";
                DownloadInfo existingInfo = needed.get(key);
                DownloadInfo downloadInfo;
                // An existing entry wins, so the first client item stays. If the home branch
                // stored "abc/current" with "wallpaper", a widget resolving to "abc" keeps
                // "wallpaper" rather than "widget".
                if (existingInfo != null) {
                    downloadInfo = existingInfo;
                } else {
                    downloadInfo = new DownloadInfo(locationId, "current", "widget");
                }
                needed.put(key, downloadInfo);

                boolean isForecastNeeded = false;
                // Only widget types 3 and 6 add a forecast entry; every other type stops after its
                // current entry.
                if ((widgetInfo.widgetType == 3
                    || widgetInfo.widgetType == 6)) {
                    isForecastNeeded = true;
                }

                if (!isForecastNeeded) {
                    continue;
                }

                if (isClientHome) {
                    forecast = true;
                }
                String forecastKey = locationId + "/" + "forecast";
                DownloadInfo forecastInfo = needed.get(forecastKey);
                // Same rule as for current: an entry already stored under, say, "abc/forecast" is
                // kept along with its client item.
                if (forecastInfo == null) {
                    forecastInfo = new DownloadInfo(locationId, "forecast", "widget");
                }
                needed.put(forecastKey, forecastInfo);
            }

            // collect the ids of the unique work that is still needed,
            // every other unfinished work with the tag gets cancelled below

            Set<UUID> work = new LinkedHashSet<>();

            for (Map.Entry<String, DownloadInfo> map : needed.entrySet()) {
                DownloadInfo downloadInfo = map.getValue();
                // The unique work name is built from the location id and request id, the same two
                // values passed to enqueueDownload below.
                Future<List<WorkInfo>> uniqueWork = workManager.getWorkInfosForUniqueWork(WeatherDownloadWorker.WorkScheduler.buildWorkName(downloadInfo.getLocationId(), downloadInfo.getRequestId()));
                for (WorkInfo workInfo : uniqueWork.get()) {
                    work.add(workInfo.getId());
                }
            }

            // cancel everything that's not needed
            for (WorkInfo workInfo : workInfoListFuture.get()) {
                // Example: tagged work for a widget that has since been removed has no entry, so
                // its id is absent from the set and, if it is unfinished, it is cancelled.
                if (!work.contains(workInfo.getId()) && !workInfo.getState().isFinished()) {
                    workManager.cancelWorkById(workInfo.getId());
                    Logger.logInfo(Intrinsics.stringPlus("work cancelled ", workInfo));
                }
            }

            // When this flag is false the pass only cancels and enqueues no download.
            if (LocationSettingsNavigator.enabled) {
                // start work for every needed download
                for (Map.Entry<String, DownloadInfo> map : needed.entrySet()) {
                    DownloadInfo downloadInfo = map.getValue();
                    // A location without info is reported as a non-fatal exception, with its ids
                    // attached as keys, and then skipped. The loop goes on with the remaining
                    // entries.
                    if (LocationInfoCollection.findInfo(downloadInfo.getLocationId()) == null) {
                        CrashReporter.Companion crashReporter = CrashReporter.Companion;
                        crashReporter.setStringKey("locationId", downloadInfo.getLocationId());
                        crashReporter.setStringKey("clientItem", downloadInfo.getClientItem());
                        crashReporter.setStringKey("requestId", downloadInfo.getRequestId());
                        crashReporter.logException(new IllegalStateException("info not found, background download skipped"));
                        continue;
                    }
                    WeatherDownloadWorker.WorkScheduler.enqueueDownload(downloadInfo.getLocationId(), downloadInfo.getRequestId(), downloadInfo.getClientItem());
                }
            }
        } catch (Throwable e) {
            // e is thrown as is, not wrapped, so the listener that triggered the pass sees the
            // original exception type.
            throw rethrow(e);
        }
    }

    /**
     * Schedules once right away, then subscribes to each source that can change what is needed
     * (the location manager's changes tell a new home).
     * Calling this twice adds every listener twice.
     */
    public final void start() {
        scheduleDownloads();

        DebugConfig config = Host.getInstance().getModel();

        Host.getInstance().busyChangeSignal.add(ongoingListener);
        Host.getInstance().pausedSignal.add(wallpaperListener);

        config.getWidgetInstanceStore().changed.add(widgetListener);
        Host.getInstance().getWidgetPreferences().configChangedSignal.add(jobListener);
        Options.getRead().onChange.add(optionsListener);
        // The same optionsListener goes on two signals, so a home change through the location
        // manager reruns the pass just like an options change.
        config.getLocationManager().onChange.add(optionsListener);
    }

    // rethrows checked exceptions from Future.get() without wrapping them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds one needed download: the location id, the request id ("current" or "forecast" in this
     * class) and the client item handed to the worker. The constructor rejects null arguments.
     * getKey joins the first two, so "abc" and "forecast" give "abc/forecast".
     */
    private static final class DownloadInfo {
        private String clientItem;
        private String locationId;
        private String requestId;

        public DownloadInfo(String locationId, String requestId, String clientItem) {
            Intrinsics.checkNotNullParameter(locationId, "locationId");
            Intrinsics.checkNotNullParameter(requestId, "requestId");
            Intrinsics.checkNotNullParameter(clientItem, "clientItem");
            this.locationId = locationId;
            this.requestId = requestId;
            this.clientItem = clientItem;
        }

        public final String getClientItem() {
            return this.clientItem;
        }

        public final String getLocationId() {
            return this.locationId;
        }

        public final String getRequestId() {
            return this.requestId;
        }

        public final String getKey() {
            return locationId + "/" + requestId;
        }
    }
}
