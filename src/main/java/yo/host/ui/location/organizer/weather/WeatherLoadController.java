/*
 * Loads current weather for locations and turns cached results into display data. loadWeather
 * creates one WeatherTask per location, records it in loadTasks and adds it to a shared task
 * queue; the queue is started when first created and dropped when all its tasks finish. As each
 * task finishes, its location id is dispatched on updatedLocations if the location is still
 * tracked. buildWeather, isLoading and hasFailedWeather answer queries from loadTasks and the
 * weather cache. removeWeather and resetFailedOrOutdatedResults drop entries so a location can be
 * loaded again, and dispose detaches from every task and the queue. Most public methods assert the
 * main thread.
 */
package yo.host.ui.location.organizer.weather;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.Logger;
import lib.android.event.EventDispatcher;
import lib.android.util.PathUtils;

import app.weather.PrecipitationAmounts;
import app.weather.Weather;
import app.weather.WeatherManager;
import app.weather.WeatherRequest;
import app.core.lib.model.weather.WeatherTask;
import app.weather.cache.CurrentWeatherRecord;
import app.weather.cache.WeatherRecord;
import app.widget.icon.IconWidgetHelper;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.solar.SolarCalculator;
import rs.lib.mp.strings.ThreadAssert;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskQueue;
import rs.lib.mp.time.Clock;

import yo.host.Host;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;

public final class WeatherLoadController {
    private TaskQueue loadQueue;
    private final Function1<LibEvent, Unit> onAllTasksFinished;
    private final Function1<LibEvent, Unit> onTaskFinished;
    public final EventDispatcher<String> updatedLocations;
    private final HashMap<String, WeatherTask> loadTasks;
    private final WeatherIconPicker iconPicker;
    private final Lazy lazySolarCalculator;

    public WeatherLoadController() {
        super();
        final class AllTasksFinishedCallback extends Lambda implements Function1 {
            AllTasksFinishedCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object event) {
                invoke((LibEvent) event);
                return Unit.INSTANCE;
            }

            public final void invoke(LibEvent libEvent) {
                Logger.info("WeatherLoadController", "onAllTasksFinished");
                // Dropping the finished queue makes the next loadWeather create and start a fresh
                // queue rather than add to this one.
                WeatherLoadController.this.loadQueue = null;
            }
        }
        this.onAllTasksFinished = new AllTasksFinishedCallback();
        final class TaskFinishedCallback extends Lambda implements Function1 {
            TaskFinishedCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object event) {
                invoke((LibEvent) event);
                return Unit.INSTANCE;
            }

            public final void invoke(LibEvent libEvent) {
                // Only WeatherTask finish signals are subscribed, so the event must be a TaskEvent
                // carrying a task; anything else throws.
                if (!(libEvent instanceof TaskEvent)) {
                    throw new IllegalStateException("Check failed.");
                }
                Task2 task = ((TaskEvent) libEvent).getTask();
                if (task == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                WeatherLoadController.this.onWeatherTaskFinished((WeatherTask) task);
            }
        }
        this.onTaskFinished = new TaskFinishedCallback();
        this.updatedLocations = new EventDispatcher<>();
        this.loadTasks = new HashMap<>();
        this.iconPicker = new WeatherIconPicker();
        // The SolarCalculator instance is created on first use by buildWeather.
        this.lazySolarCalculator = LazyKt.lazy(SolarInitializer.INSTANCE);
    }

    private final SolarCalculator getSolarCalculator() {
        return (SolarCalculator) this.lazySolarCalculator.getValue();
    }

    /**
     * Returns the cached record matching a "current" weather request for the location, or null
     * when there is none.
     */
    private final WeatherRecord findCurrentWeather(String locationId) {
        WeatherRequest request = Host.getInstance().getModel().getLocationManager().createWeatherRequest(locationId, "current");
        return WeatherManager.getInstance().findRecord(request, false);
    }

    /**
     * Returns true when the computed solar altitude at the location is below 0. setTime mutates
     * the shared SolarCalculator instance, so calls must not interleave.
     */
    private final boolean isFreezingAt(long time, LocationInfo locationInfo) {
        SolarCalculator solar = this.getSolarCalculator();
        solar.setTime(time);
        return solar.compute(locationInfo.getGeoPoint()).elevation < 0.0;
    }

    private final void onWeatherTaskFinished(WeatherTask weatherTask) {
        ThreadAssert.assertMainThread();
        String locationId = weatherTask.getRequest().getLocationId();
        Logger.info("WeatherLoadController", "onWeatherTaskFinished: " + locationId + ", success=" + weatherTask.isSuccess());
        // A location dropped by removeWeather, dispose or a reset is no longer in loadTasks, so a
        // late finish for it is not reported.
        if (this.loadTasks.containsKey(locationId)) {
            this.updatedLocations.dispatch(locationId);
        }
    }

    public final void dispose() {
        Logger.info("WeatherLoadController", "dispose");
        this.updatedLocations.clear();
        // Unsubscribing before clearing stops pending tasks from calling back into a disposed
        // controller.
        for (Map.Entry<String, WeatherTask> entry : this.loadTasks.entrySet()) {
            entry.getValue().onFinishSignal.unsubscribe(this.onTaskFinished);
        }
        this.loadTasks.clear();
        TaskQueue taskQueue = this.loadQueue;
        if (taskQueue != null) {
            // Only this controller's listener is removed; the queue object itself is just
            // forgotten here.
            taskQueue.onFinishSignal.unsubscribe(this.onAllTasksFinished);
            this.loadQueue = null;
        }
    }

    public final LocationOptions buildWeather(String locationId) {
        ThreadAssert.assertMainThread();
        WeatherRecord record = this.findCurrentWeather(locationId);
        // Returns null when nothing is cached or the record holds no weather. Otherwise the record
        // is cast to CurrentWeatherRecord, since the request asked for current weather.
        if (record == null) {
            return null;
        }
        if (!record.hasWeather) {
            return null;
        }
        CurrentWeatherRecord currentWeatherRecord = (CurrentWeatherRecord) record;
        Weather weather = currentWeatherRecord.payload;
        String temperature = PrecipitationAmounts.format(weather, false);
        LocationInfo locationInfo = LocationInfoCollection.requireInfo(locationId);
        PathUtils.requireNotNull(locationInfo, "Ouch!");
        // The sign of the solar elevation at this moment is passed to the icon picker to choose
        // the icon variant.
        boolean freezing = this.isFreezingAt(Clock.now(), locationInfo);
        int iconIndex = this.iconPicker.pickForDayTime(weather, freezing);
        // The icon id is the default icon id offset by the picker's index; for example, index 3
        // gives the default id + 3.
        int iconResId = IconWidgetHelper.INSTANCE.getDefaultIcon() + iconIndex;
        // isUpdated reflects whether the cached record is fresh, not whether a load ran in this
        // controller.
        return new LocationOptions(temperature, iconResId, currentWeatherRecord.isFresh());
    }

    /**
     * Without a tracked task the answer is false, even if the cache holds an error. A finished,
     * unsuccessful task counts as failed. Otherwise, including while the task is still running,
     * the cache decides: an error or a record without weather counts as failed, and a missing
     * record does not.
     */
    public final boolean hasFailedWeather(String locationId) {
        ThreadAssert.assertMainThread();
        Task2 task = this.loadTasks.get(locationId);
        if (task == null) {
            return false;
        }
        if (task.isFinished() && !task.isSuccess()) {
            return true;
        }
        WeatherRecord record = this.findCurrentWeather(locationId);
        if (record == null) {
            return false;
        }
        return record.error != null || !record.hasWeather;
    }

    public final boolean isLoading(String locationId) {
        ThreadAssert.assertMainThread();
        Task2 task = this.loadTasks.get(locationId);
        if (task == null) {
            return false;
        }
        return !task.isFinished();
    }

    public final void loadWeather(String locationId) {
        ThreadAssert.assertMainThread();
        Logger.info("WeatherLoadController", Intrinsics.stringPlus("loadWeather: ", locationId));
        // A location already in loadTasks is not loaded again until removeWeather or
        // resetFailedOrOutdatedResults drops its entry.
        PathUtils.check(!this.loadTasks.containsKey(locationId), "Already loaded");
        if (this.loadTasks.containsKey(locationId)) {
            return;
        }
        WeatherRequest request = Host.getInstance().getModel().getLocationManager().createWeatherRequest(locationId, "current");
        request.forceUpdate = true;
        request.source = "favoriteLocations";
        WeatherTask task = new WeatherTask(request);
        // The task is subscribed and tracked before it is enqueued, so its finish reaches
        // onWeatherTaskFinished with the location already in loadTasks.
        task.onFinishSignal.listen(this.onTaskFinished);
        this.loadTasks.put(locationId, task);
        TaskQueue queue = this.loadQueue;
        if (queue == null) {
            queue = new TaskQueue(3);
        }
        queue.enqueue(task);
        // With an existing queue the task only joins it; a newly created queue is subscribed,
        // stored and started here, once.
        boolean hadQueue = this.loadQueue != null;
        if (hadQueue) return;
        queue.onFinishSignal.subscribe(this.onAllTasksFinished);
        this.loadQueue = queue;
        queue.start();
    }

    public final void removeWeather(String locationId) {
        Logger.info("WeatherLoadController", Intrinsics.stringPlus("removeWeather: ", locationId));
        WeatherTask task = this.loadTasks.get(locationId);
        if (task == null) {
            return;
        }
        task.onFinishSignal.unsubscribe(this.onTaskFinished);
        // After removal, isLoading and hasFailedWeather return false for the location, and
        // loadWeather may load it again.
        this.loadTasks.remove(locationId);
    }

    public final void resetFailedOrOutdatedResults() {
        Logger.info("WeatherLoadController", "resetFailedOrAndOutdatedResults");
        Iterator<Map.Entry<String, WeatherTask>> iterator = this.loadTasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, WeatherTask> entry = iterator.next();
            String locationId = entry.getKey();
            WeatherTask task = entry.getValue();
            // Running tasks are kept. A finished one is dropped when it failed or when its cached
            // record is missing or not fresh, so loadWeather can retry that location.
            if (!task.isFinished()) continue;
            if (this.hasFailedWeather(locationId)) {
                // Removing through the iterator lets entries be dropped while walking loadTasks;
                // hasFailedWeather only reads the map, so the walk is not disturbed.
                iterator.remove();
                Logger.info("WeatherLoadController", "removing: %s", locationId);
                continue;
            }
            WeatherRecord record = this.findCurrentWeather(locationId);
            if (record != null && record.isFresh()) continue;
            iterator.remove();
            Logger.info("WeatherLoadController", "removing: %s", locationId);
        }
    }
}
