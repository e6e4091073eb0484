/*
 * Decides once per local day, in the morning, whether rain, hail or a thunderstorm is due at the
 * home location, and if so posts a custom notification. start() and stop() attach listeners for TV
 * status, options and location changes, and updateControllerState then arms or disarms a screen-on
 * receiver and an exact daily alarm. Screen-on and alarm events go through startRainCheck, which
 * checks the day, silence hours and the running flag before enqueuing a unique WorkManager chain.
 * checkForRain merges current weather with today's forecast, posts the notification, sets a noon
 * cancel alarm, records the check time and reschedules. getLocationController and
 * checkForecastChanged must run on the main thread.
 */
package yo.notification.rain;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.android.AndroidApp;
import rs.lib.mp.Logger;
import lib.android.Platform;
import app.text.MemoryFormatter;
import lib.android.app.system.AlarmHelper;
import lib.android.app.system.NotificationChannels;
import lib.android.event.EventDispatcher;

import rs.lib.mp.Analytics;
import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.strings.ThreadAssert;
import rs.lib.mp.time.Clock;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.event.DataEvent;

import app.weather.ForecastInterval;
import app.weather.Weather;
import app.weather.forecast.PrecipitationData;
import app.widget.remote.RemoteViewsHelper;

import yo.activity.ActivityLauncher;
import yo.app.R;
import yo.host.Host;
import yo.host.prefs.ForecastSupport;
import yo.host.prefs.HostPrefs;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationLoadOptions;
import yo.lib.mp.model.location.weather.ForecastWeatherLoader;
import yo.notification.ColorScheme;

public class RainNotificationController {
    private final Context context;
    private BroadcastReceiver screenReceiver;
    /**
     * Selected location id captured in start(); weatherListener arms the alarm only on the first
     * change from null to a selected id.
     */
    private String lastLocationId;
    /**
     * Set by start() and stop(); checks and alarm scheduling do nothing while false.
     */
    private boolean started;
    /**
     * Set from outside through setRunning; while true, startRainCheck enqueues no further work.
     */
    private boolean running;
    private RemoteConfigController preferences = Host.getInstance().getRemoteConfig();

    public RainNotificationController(Context applicationContext) {
        this.context = applicationContext;
    }

    /**
     * Maps ForecastSlots.getDayPeriod results 0, 1 and 2 to morning, daytime and evening; any
     * other value falls through to night.
     */
    private String getDayPeriodName(long time) {
        int period = ForecastSlots.getDayPeriod(time);
        if (period == 0) {
            return ErrorStrings.get("In the morning");
        } else if (period == 1) {
            return ErrorStrings.get("During the daytime");
        } else if (period == 2) {
            return ErrorStrings.get("In the evening");
        }
        return ErrorStrings.get("At night");
    }

    /**
     * Thunderstorm outranks hail and hail outranks rain, the same order getHeadline uses.
     */
    private String getPrecipitationName(Weather weather) {
        if (weather.sky.thunderstorm.isActive()) {
            return ErrorStrings.get("Thunderstorm");
        } else if (weather.sky.precipitation.isHail()) {
            return ErrorStrings.get("Hail");
        }
        return ErrorStrings.get("Rain");
    }

    /**
     * Most entry points return early when no location is selected.
     */
    private boolean hasLocation() {
        return this.locationInfo.getSelectedId() != null;
    }

    private Location2 locationModel;
    /**
     * Any options change re-runs updateControllerState, which arms or disarms the controller as
     * ForecastSupport.isEnabled() now reports.
     */
    private LibEventListener<LibEvent> optionsListener = e -> onOptionsChanged(e);
    private LibEventListener<Boolean> tvStatusListener = new LibEventListener<Boolean>() {
        @Override
        public void onEvent(Boolean tvStatus) {
            Logger.infof(TAG, "onTvStatusChange: %b, started=%b", tvStatus, started);
            // A null status is ignored, and only a switch to TV while started stops the
            // controller; switching back does not restart it.
            if (tvStatus == null) return;
            if (tvStatus && started) {
                stop();
            }
        }
    };

    private LibEventListener forecastListener = new LibEventListener() {
        @Override
        public void onEvent(Object event) {
            Logger.info(TAG, "onForecastChanged");
            // While a forced test check is active, forecast changes are ignored so
            // checkForecastChanged cannot cancel the test notification.
            if (forced) return;
            checkForecastChanged();
        }
    };

    private LibEventListener<LibEvent> weatherListener = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            if (!hasLocation()) return;
            // The event payload is cast to LocationLoadOptions, and only events flagged as home
            // continue.
            LocationLoadOptions state = (LocationLoadOptions)((DataEvent)e).payload;
            if (!state.home) return;
            checkForecastChanged();
            LocationManager info = locationInfo;
            // If no location was selected at start(), the first selection arms the daily alarm;
            // later selection changes do not reschedule here.
            if (lastLocationId == null && info.getSelectedId() != null) {
                lastLocationId = info.getSelectedId();
                rescheduleAutomaticCheck();
            }
        }
    };

    private static final String TAG = "RainNotificationController";

    private LocationManager locationInfo = Host.getInstance().getModel().getLocationManager();

    public EventDispatcher<Boolean> enabledObservable = new EventDispatcher<>();
    /**
     * Set by runTestCheck; bypasses the once-a-day and silence-hour gates, shows errors as a
     * toast, and is cleared when checkForRain finishes.
     */
    private boolean forced = false;
    /**
     * When true, isSilenceHours reports false at any hour.
     */
    private boolean silenceOverride = false;
    private Handler handler = AndroidApp.getInstance().getHandler();

    /**
     * Compares the local day number of the last recorded check with today's; for example, last
     * check yesterday 08:30 and now 09:10 gives different days, so true. Forced mode always
     * returns true.
     */
    public boolean shouldCheckToday() {
        if (forced) return true;
        long lastCheck = HostPrefs.getLong("last_rain_check_gmt", 0L);
        // A zero timestamp means no check was ever recorded; the answer is false, and
        // startRainCheck stores a timestamp on that first run.
        if (lastCheck == 0L) return false;
        long offset = getTimezoneOffset();
        return Clock.getDayNumber(Clock.gmtToLocal(lastCheck, getCurrentLocation().getTimeOffset())) != Clock.getDayNumber(offset);
    }

    public boolean isForced() {
        return forced;
    }

    private void clearForced() {
        forced = false;
    }

    private void onOptionsChanged(LibEvent event) {
        updateControllerState();
    }

    private void onScreenOn() {
        Logger.info(TAG, "onScreenOn:");
        startRainCheck("screenOn");
    }

    /**
     * Runs the same gated path as screen-on, tagged "auto", and does nothing once the controller
     * is stopped.
     */
    public void onAutomaticCheckAlarm() {
        Logger.info(TAG, "onAutomaticCheckAlarm:");
        checkNotTv();
        if (!started) {
            return;
        }

        startRainCheck("auto");
    }

    /**
     * Gates run in this order: started, location, first run, already checked today, silence hours,
     * already running; only a check passing all of them enqueues work.
     */
    private void startRainCheck(String reason) {
        checkNotTv();
        if (!started) {
            return;
        }

        if (!hasLocation()) {
            return;
        }

        // Computed before the first-run branch writes a timestamp, so the first run is still
        // treated as nothing recorded yet.
        boolean shouldCheck = shouldCheckToday();
        long lastCheck = HostPrefs.getLong("last_rain_check_gmt", 0L);

        // first run: only remember the check time and skip this day
        if (lastCheck == 0L) {
            HostPrefs.putLong("last_rain_check_gmt", System.currentTimeMillis());
            return;
        }

        if (!shouldCheck) {
            Logger.debug(TAG, "onStartRainCheck: rain check already performed today");
            return;
        }

        if (isSilenceHours()) {
            Logger.debug(TAG, "Rain checks NOT allowed during silence hours");
            return;
        }

        // a check is already in progress
        if (running) {
            Logger.debug(TAG, "onStartRainCheck: already running");
            return;
        }

        // Any pending worker is cancelled first; the unique KEEP enqueue below would otherwise
        // keep that older request instead of this one.
        WeatherUpdateWorker.cancel(this.context);
        enqueueRainCheck(1000, reason);
    }

    /**
     * A non-null screenReceiver also serves as the "armed" marker that updateControllerState
     * tests.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onScreenOn();
            }
        };
        this.context.registerReceiver(this.screenReceiver, filter);
    }

    /**
     * Only reports to the crash reporter; execution continues on TV.
     */
    private void checkNotTv() {
        if (Platform.isTv) {
            CrashReporter.Companion.logException(new IllegalStateException("Rain notification NOT allowed on TV"));
        }
    }

    /**
     * The base moves one day (86,400,000 ms) ahead when today needs no check or it is already 9:00
     * or later. Then 9:00 plus a random 0 to 7,200,000 ms is added. Example: at 07:30 with a check
     * due, a random factor of 0.5 gives 10:00 today, converted to GMT with the home offset. Before
     * any check is recorded, shouldCheckToday is false, so the alarm lands tomorrow.
     */
    private void scheduleAutomaticCheck() {
        // next 9:00 local time, plus up to two random hours
        long offset = getTimezoneOffset();
        long elapsed = Clock.getHour(offset);
        long atMorning = (!shouldCheckToday() || elapsed >= 9)
            ? 86400000L + offset : offset;

        long target = Clock.atHour(atMorning, 9) + (long) (Math.random() * 2.0 * 3.6E06);
        long when = Clock.localToGmt(target, getCurrentLocation().getTimeOffset());
        Logger.debug(TAG, "scheduleAutomaticCheck: %s", String.format("%s %s", Clock.formatTime(offset), Clock.formatTime(target)));
        PendingIntent pi = createCheckPendingIntent(this.context);
        // The PendingIntent always uses request code 40 with FLAG_UPDATE_CURRENT, so each
        // scheduling replaces the previous alarm, and cancelAutomaticCheck can match it.
        AlarmHelper.setExact(this.context, when, pi);
    }

    /**
     * Only before local noon, an RTC alarm at noon fires CancelNotificationReceiver with request
     * code 35; after noon nothing is scheduled.
     */
    private void scheduleNotificationCancel() {
        long elapsed = Clock.getHour(getTimezoneOffset());
        if (elapsed < 12) {
            AlarmManager alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this.context, CancelNotificationReceiver.class);
            PendingIntent cancelIntent = PendingIntent.getBroadcast(this.context, 35, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            long when = Clock.localToGmt(getNoonMillis(), getCurrentLocation().getTimeOffset());
            if (Flags.isDebug) {
                Logger.info(TAG, "scheduleNotificationCancel: after " + Clock.formatDuration(when - System.currentTimeMillis()));
            }

            alarmManager.set(AlarmManager.RTC, when, cancelIntent);
        }
    }

    /**
     * Noon is the start of the local day plus 43,200,000 ms, which is 12 hours.
     */
    private long getNoonMillis() {
        return Clock.startOfDay(getTimezoneOffset()) + 43200000L;
    }
    private void showNotification(String title, String subtitle, int iconResId) {
        Logger.infof(TAG, "showNotification: %s, %s", title, subtitle);
        Context hostContext = AndroidApp.getInstance().getContext();
        NotificationManager manager = (NotificationManager)hostContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(hostContext, "warnings");
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);

        // The channel is registered with low importance; on Android 8 and later, channel
        // importance rather than setPriority decides how the notification is presented.
        NotificationChannels.createChannel(hostContext, "warnings", ErrorStrings.get("Umbrella reminder"), ErrorStrings.get("Rain warning in the morning"), NotificationManager.IMPORTANCE_LOW);
        builder.setChannelId("warnings");
        builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp);
        // The custom layout carries the visible text; title and subtitle are also set as plain
        // title and text on the builder.
        RemoteViews content = new RemoteViews(hostContext.getPackageName(), R.layout.rain_notification);
        ColorScheme colors = ColorScheme.forTheme(ForecastSupport.getThemeId());
        Integer backgroundColor = colors.backgroundColor;
        // Null theme colors leave the layout's own colors in place.
        if (backgroundColor != null) {
            RemoteViewsHelper.setBackgroundColor(content, R.id.background, backgroundColor);
        }

        content.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed);
        content.setImageViewResource(R.id.weather_icon, iconResId);
        content.setTextViewText(R.id.top, title);
        Integer textColor = colors.textColor;
        if (textColor != null) {
            content.setTextColor(R.id.top, textColor);
        }

        // A tap opens the app activity with a "rain_notification" category and the home location
        // id; request code 34 with FLAG_UPDATE_CURRENT refreshes the extras.
        Intent activityIntent = ActivityLauncher.createIntent(hostContext);
        activityIntent.addCategory("rain_notification");
        activityIntent.putExtra("locationId", locationInfo.getHomeId());
        PendingIntent pendingIntent = PendingIntent.getActivity(hostContext, 34, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // notifyRainResult always appends the city name, so from that path the bottom line is
        // always set.
        if (!TextUtils.isEmpty(subtitle)) {
            content.setTextViewText(R.id.bottom, subtitle);
            Integer accentColor = colors.accentColor;
            if (accentColor != null) {
                content.setTextColor(R.id.bottom, accentColor);
            }
        }

        builder.setCustomContentView(content);
        builder.setContentTitle(title);
        builder.setContentText(subtitle);
        // A fixed id means each new warning replaces the previous one rather than stacking.
        int notificationId = 32;
        manager.notify(notificationId, builder.build());
        Analytics.logEvent("morning_rain_notification", null);
    }

    /**
     * The subtitle names one day period only when it is unambiguous. The loop starts at index 1,
     * so bestSlotIndex is never 0. If the first non-zero time is at index 1 and another non-zero
     * time follows, no period is shown; if the first is at index 2 or later, it is kept. Example:
     * times[1] and times[3] set gives no period; only times[2] set gives that period's name.
     */
    private void notifyRainResult(ForecastSlots slots) {
        Logger.info(TAG, "showNotification");
        String title = buildDescription(slots);
        StringBuilder builder = new StringBuilder();
        long[] times = slots.times;
        int bestSlotIndex = -1;
        for (int i = 1; i < times.length; i++) {
            if (times[i] == 0) continue;
            if (bestSlotIndex == -1) {
                bestSlotIndex = i;
            } else {
                if (bestSlotIndex == 0 || bestSlotIndex == 1) {
                    bestSlotIndex = -1;
                    break;
                }
            }
        }

        boolean addTimeToTitle = bestSlotIndex != -1;
        if (addTimeToTitle) {
            long time = times[bestSlotIndex];
            builder.append(getDayPeriodName(time));
        }

        // Callers pass only slots whose first slot is non-null. Probability 0.65 rounds to 65 and
        // reads "Chance 65%"; NaN skips the chance text.
        Weather weather = slots.getFirstSlot();
        float p = weather.sky.precipitation.probability;
        if (!Float.isNaN(p)) {
            int chance = Math.round(p * 100);
            Logger.debug(TAG, "showNotification: prob=%d", chance);
            if (builder.length() > 0) {
                builder.append(". ");
            }

            builder.append(ErrorStrings.format("Chance {0}%", Integer.toString(chance)));
        }

        // Builds, for example, "In the morning. Chance 65%. " followed by the city name.
        if (builder.length() > 0) {
            builder.append(". ");
        }

        String subtitle = builder.append(getCurrentLocation().getCityName()).toString();
        int iconResId = getIconResId(weather);
        showNotification(title, subtitle, iconResId);
    }

    private void unregisterScreenReceiver() {
        BroadcastReceiver r = this.screenReceiver;
        if (r == null) return;
        this.context.unregisterReceiver(this.screenReceiver);
        this.screenReceiver = null;
    }

    /**
     * This is idempotent while enabled and started: an existing receiver means it is already
     * armed. Otherwise the notification is always cancelled, but the alarm, worker and receiver
     * are torn down only if the receiver was registered.
     */
    private void updateControllerState() {
        boolean isEnabled = ForecastSupport.isEnabled();
        Logger.infof(TAG, "updateControllerState: enabled=%b, started=%b", isEnabled, started);
        if (isEnabled && started) {
            if (this.screenReceiver != null) return;
            if (hasLocation()) {
                rescheduleAutomaticCheck();
            }

            registerScreenReceiver();
            return;
        }

        cancelNotification();
        if (this.screenReceiver == null) return;
        cancelAutomaticCheck();
        WeatherUpdateWorker.cancel(this.context);
        unregisterScreenReceiver();
    }

    /**
     * The explicit package and fixed request code 40 make schedule and cancel resolve to the same
     * PendingIntent.
     */
    private static PendingIntent createCheckPendingIntent(Context context) {
        Intent intent = new Intent(context, CheckAlarmReceiver.class);
        intent.setPackage(context.getPackageName());
        PendingIntent result = PendingIntent.getBroadcast(context, 40, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return result;
    }

    /**
     * Cancellation is delegated to CancelNotificationReceiver by broadcast, the same receiver the
     * noon alarm uses.
     */
    private void cancelNotification() {
        Logger.debug(TAG, "cancelNotification");
        Intent intent = new Intent(this.context, CancelNotificationReceiver.class);
        intent.setAction("cancel");
        this.context.sendBroadcast(intent);
    }

    private void cancelAutomaticCheck() {
        PendingIntent intent = createCheckPendingIntent(this.context);
        ((AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE)).cancel(intent);
    }

    /**
     * Does nothing unless the feature is enabled and the controller is started.
     */
    public void rescheduleAutomaticCheck() {
        checkNotTv();
        if (ForecastSupport.isEnabled() && this.started) {
            scheduleAutomaticCheck();
        }
    }

    /**
     * Storing now makes shouldCheckToday false until the next local day, so the rescheduled alarm
     * moves to tomorrow.
     */
    private void finishRainCheck() {
        Logger.debug(TAG, "doAfterRainCheckFinished");
        long gmt = System.currentTimeMillis();
        HostPrefs.putLong("last_rain_check_gmt", gmt);

        rescheduleAutomaticCheck();
    }

    public void setRunning(boolean value) {
        this.running = value;
    }

    /**
     * Registers the three listeners and snapshots the selected location before
     * updateControllerState arms the receiver and alarm.
     */
    public void start() {
        Logger.info(TAG, "start");
        this.started = true;
        if (Platform.isTv) throw new IllegalStateException();
        Platform.tvStatus.add(this.tvStatusListener);
        Options.getRead().onChange.addListener(this.optionsListener);
        this.lastLocationId = this.locationInfo.getSelectedId();
        this.locationInfo.onChange.add(this.weatherListener);
        this.updateControllerState();
    }

    /**
     * started is cleared before updateControllerState, so that call takes the disarm branch.
     */
    public void stop() {
        Logger.info(TAG, "stop");
        this.started = false;
        Platform.tvStatus.remove(this.tvStatusListener);
        Options.getRead().onChange.removeListener(this.optionsListener);
        this.locationInfo.onChange.remove(this.weatherListener);
        this.updateControllerState();
    }

    /**
     * An empty slot takes the weather, and an unknown (NaN) new probability always replaces. A
     * known one replaces only a known, lower current value. Example: current 0.4 and new 0.6
     * replaces; new 0.3 keeps the current; a NaN current is never replaced by a known value.
     */
    private void putIfBetter(ForecastSlots slots, int i, Weather weather) {
        float p = weather.sky.precipitation.probability;
        Weather current = slots.slots[i];
        if (current == null) {
            slots.slots[i] = weather;
            return;
        }

        float cp = current.sky.precipitation.probability;
        if (Float.isNaN(p)) {
            slots.slots[i] = weather;
        } else {
            if (!Float.isNaN(cp) && p > cp) {
                slots.slots[i] = weather;
            }
        }
    }

    /**
     * Without a loaded forecast, only current weather is returned and no error is set. Otherwise
     * current precipitation takes both its type slot and the first slot when either probability is
     * NaN or the forecast's is lower. Example: current 0.7 against forecast 0.5 makes current win,
     * while equal values keep the forecast.
     */
    private ForecastSlots findRain() {
        ForecastSlots result = findCurrentRain();
        if (!getLocationController().weather.forecast.isLoaded()) return result;

        ForecastSlots slots = findForecastRain();
        if (result.getFirstSlot() != null) {
            int slotIndex = ForecastSlots.getPrecipitationType(result.getFirstSlot());
            Weather slot = slots.slots[slotIndex];
            float currentP = result.getFirstSlot().sky.precipitation.probability;
            float p = slot == null ? Float.NaN : slot.sky.precipitation.probability;
            if (Float.isNaN(currentP) || Float.isNaN(p) || p < currentP) {
                // the current precipitation wins when the forecast probability is lower or unknown
                slots.setFirstSlot(result.getFirstSlot());
                slots.slots[slotIndex] = result.getFirstSlot();
            }

            if (slots.times[0] == 0L) {
                slots.resetTimes();
            }
        }

        // An empty result carries an error that checkForRain shows as a toast in forced mode.
        if (slots.getFirstSlot() == null) {
            slots.error = new RsError("error", "rain not found");
        }

        return slots;
    }

    /**
     * Current weather counts only when it is available and shows rain, hail or an active
     * thunderstorm.
     */
    private ForecastSlots findCurrentRain() {
        ForecastSlots result = new ForecastSlots();
        Weather weather = getLocationController().weather.current.weather;
        PrecipitationData rv = weather.sky.precipitation;
        if (weather.available && (rv.isRain() || rv.isHail() || weather.sky.thunderstorm.isActive())) {
            result.setFirstSlot(weather);
        }

        return result;
    }

    /**
     * Scans intervals from the one containing now (index 0 if none) up to, but excluding, the one
     * containing 23.99 h local, about 23:59:24. A -1 end index makes the loop empty.
     */
    private ForecastSlots findForecastRain() {
        ForecastSlots slots = new ForecastSlots();
        ForecastWeatherLoader updater = getLocationController().weather.forecast;
        List<ForecastInterval> intervals = updater.getForecastIntervals();

        long locationNow = Clock.now();
        float timeOffset = getCurrentLocation().getTimeOffset();
        int startIndex = updater.findIndex(locationNow);
        if (startIndex == -1) {
            startIndex = 0;
        }

        long atLateEvening = Clock.atHour(getTimezoneOffset(), 23.99F);
        int endIndex = updater.findIndex(Clock.localToGmt(atLateEvening, timeOffset));

        for (int i = startIndex; i < endIndex; i++) {
            ForecastInterval interval = intervals.get(i);
            Weather weather = interval.getWeather();
            int slotIndex = ForecastSlots.getPrecipitationType(weather);
            if (slotIndex == -1) continue;
            float p = weather.sky.precipitation.probability;
            // Unknown (NaN) probabilities are kept, while known ones below 0.2 are dropped.
            if (!Float.isNaN(p) && p < 0.2f) continue;
            putIfBetter(slots, slotIndex, weather);
            // Each qualifying interval competes for its type slot and for slot 0, the overall
            // first slot.
            putIfBetter(slots, 0, weather);
            long time = interval.getStartTime();
            time = Clock.gmtToLocal(time, getCurrentLocation().getTimeOffset());
            int dayPeriod = ForecastSlots.getDayPeriod(time);
            // A later interval in the same day period overwrites the earlier time, so each period
            // keeps its last rainy start time.
            slots.times[dayPeriod] = time;
        }

        return slots;
    }

    /**
     * Without an icon id, it falls back to the "ic_yowindow" drawable; getIdentifier returns 0
     * when no drawable of that name exists.
     */
    private int getIconResId(Weather weather) {
        String name;
        int iconId = Host.getInstance().getModel().getIconProvider().pickForDayTime(weather, false);
        if (iconId == -1) {
            name = "ic_yowindow";
        } else {
            name = "weather_icons_color_large_" + MemoryFormatter.INSTANCE.formatIconId(iconId);
        }

        Context context = this.context;
        return context.getResources().getIdentifier(name, "drawable", this.context.getPackageName());
    }

    /**
     * Returns the current local time in milliseconds at the home location's offset, not an offset;
     * callers use it as "local now".
     */
    private final long getTimezoneOffset() {
        return Clock.localNow(getCurrentLocation().getTimeOffset());
    }

    private final LocationInfo getCurrentLocation() {
        return LocationInfoCollection.requireInfo(this.locationInfo.getHomeId());
    }

    /**
     * Starts with the first slot's headline, then appends ". " and a name for each other non-null
     * slot that is a different object. Index 1 is skipped when the first and last slots are the
     * same object. Example: a thunderstorm first slot plus a separate hail slot gives
     * "Thunderstorm expected. Hail".
     */
    private String buildDescription(ForecastSlots s) {
        StringBuilder builder = new StringBuilder();
        builder.append(getHeadline(s.getFirstSlot()));
        for (int i = 0; i < s.slots.length; i++) {
            Weather weather = s.slots[i];
            if (weather == null || weather == s.getFirstSlot()) continue;
            if (i == 1 && s.getFirstSlot() == s.getLastSlot()) continue;
            builder.append(". ");
            builder.append(getPrecipitationName(weather));
        }

        return builder.toString();
    }

    private String getHeadline(Weather weather) {
        if (weather.sky.thunderstorm.isActive()) {
            return ErrorStrings.get("Thunderstorm expected");
        } else if (weather.sky.precipitation.isHail()) {
            return ErrorStrings.get("Hail expected");
        }

        return ErrorStrings.get("Rain expected");
    }

    /**
     * Throws when not started and does nothing outside dev builds; otherwise it points the private
     * location model at the selected location and forces a check past every gate.
     */
    public void runTestCheck() {
        if (!started) {
            throw new Error("Controller NOT started");
        }

        if (!Flags.isDevBuild) {
            return;
        }

        String homeId = this.locationInfo.getSelectedId();
        this.getLocationController().select(homeId);
        forced = true;
        WeatherUpdateWorker.cancel(this.context);
        enqueueRainCheck(1000, "test");
    }

    /**
     * Rain found: notify, set the noon cancel and reselect home. forced is cleared 5 s later, so
     * forecastListener stays muted while the home forecast reloads and cannot cancel the test
     * notification. No rain: forced is cleared at once.
     */
    public void checkForRain() {
        Logger.debug(TAG, "checkForRain");
        long startTime = System.currentTimeMillis();
        ForecastSlots slots = findRain();
        long dt = System.currentTimeMillis() - startTime;
        Logger.debug(TAG, "checkForRain: find rain finished in %d ms", dt);

        if (forced) {
            RsError error = slots.error;
            if (error != null) {
                String message = error.getErrorMessage();
                Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
            }
        }

        if (slots == null || slots.getFirstSlot() == null) {
            Logger.info(TAG, "checkForRain: no rain found");
            if (forced) {
                // back to the home location after a test check
                this.getLocationController().select("#home");
                clearForced();
            }
            // A check that finds nothing still counts as today's check.
            finishRainCheck();
            return;
        }

        notifyRainResult(slots);
        scheduleNotificationCancel();
        if (forced) {
            // back to the home location after a test check
            this.getLocationController().select("#home");

            handler.postDelayed(() -> clearForced(), 5000);
        }

        finishRainCheck();
    }

    /**
     * Only ever cancels: when the refreshed forecast no longer shows rain, the notification is
     * withdrawn, and no new one is posted here.
     */
    public void checkForecastChanged() {
        Logger.info(TAG, "checkForecastChanged");
        if (!hasLocation()) return;
        ThreadAssert.assertMainThread();
        ForecastSlots slots = findRain();
        if (slots == null || slots.getFirstSlot() != null) return;
        Logger.info(TAG, "checkForecastChanged: no rain found");
        cancelNotification();
    }

    /**
     * Silent outside 6:00 to 11:59 local; for example, hour 5 is silent and hour 11 is allowed.
     */
    public boolean isSilenceHours() {
        if (forced || this.silenceOverride) return false;
        long elapsed = Clock.getHour(getTimezoneOffset());
        return elapsed < 6 || elapsed >= 12;
    }

    /**
     * The unique name "rain_check" with KEEP drops this request while a chain is pending. The
     * worker waits for a connected network, retries with exponential backoff from 5 minutes, and
     * NotificationWorker runs only after WeatherUpdateWorker succeeds.
     */
    public void enqueueRainCheck(long afterMillis, String reason) {
        Logger.infof(TAG, "enqueue: after %d sec", afterMillis / 1000);
        WorkManager workManager = WorkManager.getInstance(this.context);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data data = new Data.Builder()
                .putString("reason", reason)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WeatherUpdateWorker.class)
                .setInitialDelay(afterMillis, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES)
                .build();

        workManager.beginUniqueWork("rain_check", ExistingWorkPolicy.KEEP, request)
                .then(new OneTimeWorkRequest.Builder(NotificationWorker.class).build())
                .enqueue();
    }

    /**
     * Created lazily on the main thread; the first call selects "#home" and attaches
     * forecastListener, which happens only once because later calls reuse the instance.
     */
    public Location2 getLocationController() {
        ThreadAssert.assertMainThread();
        if (this.locationModel == null) {
            this.locationModel = new Location2(this.locationInfo, "rainNotification");
            this.locationModel.select("#home");
            this.locationModel.weather.forecast.onChange.add(this.forecastListener);
        }
        return this.locationModel;
    }
}
