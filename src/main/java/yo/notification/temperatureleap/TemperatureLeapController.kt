/*
 * Runs a once-a-day check that compares tomorrow's hourly forecast temperatures at the home
 * location with the same hours one day earlier, and posts a notification when the rounded change
 * reaches a threshold. start() subscribes to option, location-manager and TV-status events, and
 * then enables or disables the controller from the stored setting. While enabled with a fixed
 * home, an alarm is set for a random time between 13:00 and 15:00 home-local time. onAlarm()
 * enqueues a unique WorkManager chain of WeatherUpdateWorker and then NotificationWorker.
 * performLeapCheck() decides whether to notify, stores the check time in HostPrefs and
 * reschedules, while requestCheckNow() sets checkPending to bypass the daily gates.
 */
package yo.notification.temperatureleap

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import rs.lib.mp.Analytics
import rs.lib.mp.CrashReporter
import rs.lib.mp.Flags
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.time.Clock
import rs.lib.mp.event.CallbackAdapter
import rs.lib.mp.event.Event
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.DataEvent as ObjectEvent
import lib.android.AndroidApp
import rs.lib.mp.Logger
import lib.android.Platform
import lib.android.util.PathUtils
import base.android.app.system.AlarmScheduler
import base.android.app.system.NotificationHelper
import yo.activity.ActivityLauncher
import yo.app.R
import yo.host.Host
import yo.host.prefs.ForecastSupport
import yo.host.prefs.HostPrefs
import yo.lib.model.repository.Options
import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationLoadOptions
import yo.notification.ColorScheme
import app.widget.remote.RemoteViewsHelper

class TemperatureLeapController(myContext:Context) {
    /**
     * Set by start() and cleared by stop(); scheduleNextCheck and onAlarm return early while it is
     * false, and enqueueLeapWork and requestCheckNow fail their check() calls.
     */
    private var started = false
    /**
     * The model's location manager; its homeId, fixedHomeId and onChange are read throughout.
     */
    private val homeLocation = Host.getInstance().model.locationManager
    private val context = myContext
    /**
     * Holds the fixedHomeId captured in start(); onLocationChanged schedules a check only when
     * this is still null and a fixed home id has appeared.
     */
    private var lastHomeSetting: String? = null
    /**
     * Changed only by onControllerEnabled and onControllerDisabled, so updateEnabledState acts
     * only when the stored setting differs from it.
     */
    private var enabled: Boolean = false
    private val handler = AndroidApp.getInstance().handler
    /**
     * Registered on Options.read.onChange, so any options change re-reads the enabled setting.
     */
    private val locationEvents = CallbackAdapter.create<LibEvent> { updateEnabledState() }
    /**
     * Set by requestCheckNow and cleared in performLeapCheck, at once when nothing is shown or
     * five seconds after a notification.
     */
    private var checkPending: Boolean = false
    /**
     * When true, the daily-check and silent-hour gates are skipped and the next check is set one
     * hour ahead.
     */
    private var isTv = false

    /**
     * Created on first access and selected to "#home"; requestCheckNow switches it to the concrete
     * home id, and performLeapCheck selects "#home" again.
     */
    private val homeLocationInfo by lazy {
        val result = Location2(homeLocation, "temperatureNotification")
        result.select("#home")
        result
    }

    /**
     * The checkPending test comes before the enabled, home, silent-hour and once-a-day tests, so a
     * manual check passes all of them; the assertions flag unexpected states, and false is still
     * returned afterwards.
     */
    fun isCheckAllowed(): Boolean {
        if (!started) return false
        if (checkPending) return true
        PathUtils.assertTrue(enabled, "Controller disabled")
        if (!enabled) return false
        val hasHome = hasHomeLocation()
        PathUtils.assertTrue(hasHome, "Home location NOT set")
        if (!hasHome) return false
        if (isSilentHours()) {
            Logger.debug(TAG, "verifyLeapCheckAllowed: not allowed during silence hours")
            return false
        }
        val checkedToday = wasCheckedToday()
        PathUtils.assertFalse(checkedToday, "Check already performed today")
        if (checkedToday) return false
        return true
    }

    /**
     * Every path that does not notify stores the check time and reschedules, so the daily alarm
     * chain keeps going even when location data or a leap is missing.
     */
    fun performLeapCheck() {
        reportIfTv()
        if (!isCheckAllowed()) {
            recordCheckAndReschedule()
            return
        }
        val info = getLocationInfo().info
        if (info == null) {
            Logger.debug(TAG, "Location info NOT available")
            recordCheckAndReschedule()
            return
        }
        val leap = findNextLeap()
        val offset = info.timeOffset
        if (Flags.isDebug) {
            if (leap != null) {
                val leapTime = Clock.gmtToLocal(leap.time, offset)
                val prevTime = Clock.gmtToLocal(leap.previousTime, offset)
                Logger.info(TAG, "performTemperatureLeapCheck: " + "found leap at " + Clock.formatTime(leapTime) + " temp = " + leap.temp + ", " + "today at " + Clock.formatTime(prevTime) + " temp = " + leap.previousTemp + ", ")
            }
        }

        // A manual check uses threshold 1, so any rounded change of one degree or more is shown,
        // whereas a stored threshold of, say, 5 needs five degrees.
        val widgetPrefs = Host.getInstance().widgetPreferences
        val leapThreshold = widgetPrefs.getLong("temperature_leap_threshold").toInt()
        val threshold = if (checkPending) 1 else leapThreshold
        // For example, previous 10.4 and next 15.5 round to 10 and 16; the difference of 6 meets a
        // threshold of 5.
        if (leap == null || !exceedsThreshold(leap.previousTemp, leap.temp, threshold)) {
            // Restores the "#home" selection that requestCheckNow replaced with the concrete id.
            if (checkPending) {
                getLocationInfo().select("#home")
                checkPending = false
            }
            recordCheckAndReschedule()
            return
        }
        val builder = LeapNotificationBuilder()
        builder.setLeap(leap)
        val city = getLocationInfo().info?.cityName ?: ""
        builder.setCityName(city)
        builder.setTimeOffset(offset)
        showLeapNotification(builder.build())
        // The notification is removed by an alarm early on the next local day.
        scheduleNotificationCancel()
        // A manual check does not store a check time, so it leaves the regular daily schedule
        // unchanged.
        if (!checkPending) {
            recordCheckAndReschedule()
        }
        if (checkPending) {
            getLocationInfo().select("#home")
            // checkPending stays true for five more seconds, so isCheckAllowed and isSilentHours
            // keep bypassing their gates during that window.
            handler.postDelayed({
                checkPending = false
            }, 5000)
        }
    }

    /**
     * KEEP drops this request while a chain named "temperature_change_check" is still pending,
     * which is why requestCheckNow cancels that chain first. The weather update needs a connected
     * network and retries with exponential backoff starting at five minutes.
     */
    private fun enqueueLeapWork() {
        check(started)
        val delaySec = 1L
        Logger.debugFormat(TAG, "enqueue: after %d sec", delaySec)

        val workManager = WorkManager.getInstance(context)
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val inputData = Data.Builder().putString("reason", "temperatureLeapCheck").build()
        val weatherUpdateRequest = OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java)
            .setInitialDelay(delaySec * 1000, TimeUnit.MILLISECONDS).setConstraints(constraints).setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build()
        // Chained with then(), so this worker runs only after the weather update finishes
        // successfully.
        val notificationRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java).build()
        workManager.beginUniqueWork("temperature_change_check", ExistingWorkPolicy.KEEP, weatherUpdateRequest).then(notificationRequest).enqueue()
    }

    /**
     * Sets an alarm that removes the notification one hour after the start of the next local day.
     */
    private fun scheduleNotificationCancel() {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val cancelIntent = Intent(context, CancelNotificationReceiver::class.java)
        // Request code 38 with FLAG_UPDATE_CURRENT matches any earlier cancel alarm, so only one
        // is pending at a time.
        val pendingIntent = PendingIntent.getBroadcast(context, 38, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        // getCurrentTimeGmt yields home-local time, so adding a day, taking the start of that day
        // and adding an hour gives 01:00 local on the next day; for a check at 14:20 on day D,
        // that is D+1 01:00 local, converted back with the home offset.
        val cancelTime = Clock.localToGmt(Clock.startOfDay(getCurrentTimeGmt() + 86400000L) + 3600000L, getHomeLocationInfo().timeOffset)
        if (Flags.verboseLog) {
            Logger.debug(TAG, "scheduleNotificationCancel: after " + Clock.formatDuration(cancelTime - System.currentTimeMillis()))
        }
        // RTC does not wake the device; the alarm fires at the next wake after cancelTime.
        manager.set(AlarmManager.RTC, cancelTime, pendingIntent)
    }

    /**
     * Uses the fixed notification id 33, so a new leap replaces the previous notification and
     * cancelNotification removes it. Requires ForecastSupport.getTheme() to be non-null.
     */
    private fun showLeapNotification(data: LeapNotificationData) {
        Logger.debug(TAG, "showLeapNotification: " + data)
        val channelId = "temperature_notification"
        NotificationHelper.createChannel(context, channelId, ErrorStrings.get("Sudden warming or cooling"))
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setAutoCancel(true)
        builder.setChannelId(channelId)
        builder.setSmallIcon(data.icon)
        builder.setWhen(data.timestamp)

        val remoteContent = RemoteViews(context.packageName, R.layout.temperature_leap_notification)
        val theme = ForecastSupport.getTheme()!!
        val scheme = ColorScheme.forTheme(theme)
        val background = scheme.backgroundColor
        // The background, title colour and accent colour are applied only when the scheme defines
        // them; otherwise the layout defaults stay.
        if (background != null) RemoteViewsHelper.setBackgroundColor(remoteContent, R.id.background, background)
        remoteContent.setImageViewResource(R.id.icon, data.icon)
        RemoteViewsHelper.setColorFilter(remoteContent, R.id.icon, data.color)

        remoteContent.setTextViewText(R.id.top, data.title)
        scheme.textColor?.let { remoteContent.setTextColor(R.id.top, it) }

        val intent = ActivityLauncher.createIntent(context)
        intent.addCategory("temperature_leap_notification")
        intent.putExtra("locationId", homeLocation.homeId)
        intent.putExtra("time", data.time)
        // Tapping the notification opens the app with the home id and the leap time as extras;
        // request code 37 with FLAG_UPDATE_CURRENT reuses the same pending intent.
        builder.setContentIntent(PendingIntent.getActivity(context, 37, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        remoteContent.setTextViewText(R.id.bottom, data.text)

        scheme.accentColor?.let { remoteContent.setTextColor(R.id.bottom, it) }

        builder.setCategory(Notification.CATEGORY_RECOMMENDATION)
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        builder.setContentTitle(data.title)
        builder.setContentText(data.text)
        builder.setCustomContentView(remoteContent)

        val notification = builder.build()
        manager.notify(33, notification)
        Analytics.logEvent("temperature_leap_notification")
    }

    /**
     * Because enabled starts false, a disabled setting at start() causes no cancel calls; only
     * real transitions reach the handlers.
     */
    private fun updateEnabledState() {
        val enabled = ForecastSupport.isTemperatureLeapEnabled()
        if (this.enabled == enabled) return
        if (!enabled) {
            onControllerDisabled()
            return
        }
        onControllerEnabled()
    }

    /**
     * Reports an invalid next check time together with the last check time.
     */
    private fun verifyNextCheckTime(nextTime: Long) {
        // Passes only when the next check falls on a different local day than the last recorded
        // check, for example a last check at 14:10 on day D and the next at 13:45 on D+1.
        val lastCheckGmt = HostPrefs.getLong("lastTemperatureLeapCheckGmt", 0L)
        // Days of the home's local time, as the next check time is chosen.
        val offset = getHomeLocationInfo().timeOffset
        val checkTime = Clock.getDay(Clock.gmtToLocal(lastCheckGmt, offset))
        val ok = checkTime != Clock.getDay(Clock.gmtToLocal(nextTime, offset))
        PathUtils.assertTrue(ok, "Invalid next check time")
        if (!ok) {
            CrashReporter.setKey("last_check_at", formatTime(lastCheckGmt))
            CrashReporter.setKey("next_check_at", formatTime(nextTime))
            CrashReporter.report(java.lang.Exception("Invalid next check time"))
        }
    }

    /**
     * The same intent and request code 41 are used for both scheduling and cancelling, so
     * cancelCheckAlarm matches the alarm that scheduleNextCheck set.
     */
    private fun buildCheckAlarmIntent(context: Context): PendingIntent {
        val checkAlarmIntent = Intent(context, CheckAlarmReceiver::class.java)
        checkAlarmIntent.setPackage(context.packageName)
        return PendingIntent.getBroadcast(context, 41, checkAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Only reports the condition; callers carry on afterwards.
     */
    private fun reportIfTv() {
        if (Platform.isTv) {
            val errorMessage = "Leap notification NOT allowed on TV"
            CrashReporter.report(java.lang.IllegalStateException(errorMessage))
        }
    }

    private fun formatTime(time: Long): String {
        // Returns "??" when the formatter yields null.
        return Clock.formatTime(Clock.gmtToLocal(time, getHomeLocationInfo().timeOffset)) ?: "??"
    }

    private fun cancelNotification() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(33)
    }

    private fun cancelCheckAlarm() {
        val checkAlarmIntent = buildCheckAlarmIntent(context)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        manager.cancel(checkAlarmIntent)
    }

    /**
     * Sets the alarm for the next leap check.
     */
    fun scheduleNextCheck() {
        Logger.debug(TAG, "scheduleNextCheck")
        reportIfTv()
        if (!started) return
        val nextCheckTime = computeNextCheckTime()
        val checkAlarmIntent = buildCheckAlarmIntent(context)
        AlarmScheduler.schedule(context, nextCheckTime, checkAlarmIntent)
        // Runs after scheduling, so an unexpected time is still scheduled and is only reported.
        verifyNextCheckTime(nextCheckTime)
    }

    /**
     * recordFirstStart runs before updateEnabledState, so on a first run the stored time is now,
     * wasCheckedToday returns true, and the first check moves to the next day.
     */
    fun start() {
        Logger.debug(TAG, "start")
        started = true
        Platform.tvStatus.add(::onTvStatusChange)
        Options.read.onChange.add(locationEvents)

        lastHomeSetting = homeLocation.fixedHomeId

        homeLocation.onChange.add(::onLocationManagerUpdate)
        recordFirstStart()
        updateEnabledState()
    }

    /**
     * Calls onControllerDisabled directly rather than through updateEnabledState, so the
     * notification, alarm and pending work are cleared whatever the setting is.
     */
    fun stop() {
        Logger.debug(TAG, "stop")
        started = false
        Platform.tvStatus.remove(::onTvStatusChange)
        Options.read.onChange.remove(locationEvents)
        homeLocation.onChange.remove(::onLocationManagerUpdate)
        onControllerDisabled()
    }

    /**
     * Null events are ignored.
     */
    private fun onLocationManagerUpdate(e: Event?) {
        if (e != null) onLocationChanged(e)
    }

    /**
     * Does nothing unless Flags.manualCheckEnabled is set. It selects the concrete home id for
     * performLeapCheck to read, then cancels the pending chain, because KEEP would otherwise drop
     * the new one.
     */
    fun requestCheckNow() {
        check(started)
        if (!Flags.manualCheckEnabled) return
        val id = homeLocation.homeId
        getLocationInfo().select(id)
        checkPending = true

        WorkManager.getInstance(context).cancelUniqueWork("temperature_change_check")
        enqueueLeapWork()
    }

    fun getLocationInfo(): Location2 = homeLocationInfo

    /**
     * Requires a non-null homeId whose info is present in LocationInfoCollection.
     */
    private fun getHomeLocationInfo(): LocationInfo = LocationInfoCollection.requireInfo(homeLocation.homeId!!)

    fun onAlarm() {
        Logger.debug(TAG, "onAlarm")
        reportIfTv()
        if (!started) return
        enqueueLeapWork()
    }

    /**
     * Compute next leap check time.
     * A random time between 13:00 and 15:00 local time, on the next day when
     * already checked today or when it is 15:00 or later; one hour from now on TV.
     *
     * @return time in Gmt
     */
    private fun computeNextCheckTime(): Long {
        // Despite its name, this value is home-local time, so the hour test below uses local
        // hours.
        val nowGmt = getCurrentTimeGmt()
        val hour24 = Clock.getHours(nowGmt).toLong()
        // next day when already checked today or when called at 15 hours or later
        val startDateGmt = (if ((!isTv && wasCheckedToday()) || hour24 >= 15) (getCurrentTimeGmt() + 86400000L) else getCurrentTimeGmt())
        val dayStart = Clock.startOfDay(startDateGmt)
        val hour13 = 13L * 3600000L
        val hour15 = 15L * 3600000L
        // Math.random() lies in [0, 1), so the start time falls in [13:00, 15:00) local; at 16:30
        // local, for example, it lands between 13:00 and 15:00 on the next day.
        val startTime = dayStart + hour13 + (Math.random() * (hour15 - hour13)).toLong()
        var time = startTime
        // alarm every 1 hour on TV
        if (isTv) time = nowGmt + 3600000L
        if (Flags.isDebug) Logger.debug(TAG, "getNextCheckTimeGmt: " + "now ${Clock.formatTime(nowGmt)} check at ${Clock.formatTime(time)}")
        // The local time is turned into GMT with the home offset before it is used for the alarm.
        return Clock.localToGmt(time, getHomeLocationInfo().timeOffset)
    }

    /**
     * Returns the current time shifted by the home offset; all hour and day tests in this class
     * compare values on this local scale.
     */
    private fun getCurrentTimeGmt(): Long = Clock.localNow(getHomeLocationInfo().timeOffset)

    private fun hasHomeLocation(): Boolean = homeLocation.fixedHomeId != null

    /**
     * Silent outside [13:00, 15:00) local, the same window the alarm targets: 12:59 and 15:00 are
     * silent, while 13:00 and 14:59 are allowed.
     */
    private fun isSilentHours(): Boolean {
        if (checkPending) return false
        if (isTv) return false
        val hour24 = Clock.getHours(getCurrentTimeGmt())
        return (hour24 >= 15) || (hour24 < 13)
    }

    /**
     * Clears the shown notification, the check alarm and any pending work chain.
     */
    private fun onControllerDisabled() {
        Logger.debug(TAG, "onControllerDisabled")
        enabled = false
        cancelNotification()
        cancelCheckAlarm()

        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork("temperature_change_check")
    }

    /**
     * Cancels any old alarm before scheduling; without a fixed home it stops here, and
     * onLocationChanged schedules once a home is fixed.
     */
    private fun onControllerEnabled() {
        Logger.debug(TAG, "onControllerEnabled")
        enabled = true
        cancelCheckAlarm()
        if (!hasHomeLocation()) {
            Logger.debug(TAG, "onControllerEnabled: home Location not set")
            return
        }
        scheduleNextCheck()
    }

    /**
     * Compares local day numbers of the stored check time and now, both on the home offset.
     */
    private fun wasCheckedToday(): Boolean {
        if (isTv) return false
        val lastCheckGmt = HostPrefs.getLong("lastTemperatureLeapCheckGmt", 0L)
        val lastCheckedDay = Clock.getDay(Clock.gmtToLocal(lastCheckGmt, getHomeLocationInfo().timeOffset))
        val currentDay = Clock.getDay(getCurrentTimeGmt())
        return lastCheckedDay == currentDay
    }

    private fun recordCheckAndReschedule() {
        // Stores real GMT milliseconds, which wasCheckedToday and verifyNextCheckTime shift with
        // the home offset.
        HostPrefs.setLong("lastTemperatureLeapCheckGmt", System.currentTimeMillis())
        scheduleNextCheck()
    }

    /**
     * Writes only when no check time has been stored yet.
     */
    private fun recordFirstStart() {
        if (isTv) return
        val lastCheckedAtGmt = HostPrefs.getLong("lastTemperatureLeapCheckGmt", 0L)
        if (lastCheckedAtGmt != 0L) return
        HostPrefs.setLong("lastTemperatureLeapCheckGmt", System.currentTimeMillis())
    }

    /**
     * Finds the biggest temperature change between tomorrow's forecast hours
     * (6:00 to 23:59 local time) and the same hours a day earlier.
     */
    private fun findNextLeap(): TemperatureLeap? {
        val timeOffset = getLocationInfo().info?.timeOffset ?: return null
        // A local time one day ahead, from which the 6:00 to 23:59 range of that day is taken.
        val todayUtcTimeLocal = Clock.localNow(timeOffset) + 86400000L
        val utcStart = Clock.atHour(todayUtcTimeLocal, 6f) // timezone independent range
        val utcFinish = Clock.atHour(todayUtcTimeLocal, 23.99f) // timezone independent range
        val startUtc = Clock.localToGmt(utcStart, timeOffset) // timezone dependent range
        val finishUtc = Clock.localToGmt(utcFinish, timeOffset) // timezone dependent range
        val weatherUpdater = getLocationInfo().weather.forecast
        var startIndex = weatherUpdater.findIntervalIndex(startUtc)
        // A start before the first interval falls back to index 0; a finish index of -1 makes the
        // loop range empty, giving null.
        if (startIndex == -1) startIndex = 0
        val finishIndex = weatherUpdater.findIntervalIndex(finishUtc)
        val times = weatherUpdater.getIntervals()
        var maxLeap: TemperatureLeap? = null
        for (i in startIndex..finishIndex) {
            val time = times[i].startTime
            val yesterdayTime = time - 86400000L
            val yesterdayHourly = weatherUpdater.findIntervalAt(yesterdayTime)
            if (yesterdayHourly == null) continue
            val yesterdayTemp = TemperatureUtils.temperature(yesterdayHourly) ?: continue
            val todayHourly = times[i]
            val todayTemp = TemperatureUtils.temperature(todayHourly) ?: continue
            val delta = abs(todayTemp - yesterdayTemp)
            // Only a strictly larger delta replaces the current one, so ties keep the earliest
            // hour; for example, 12.0 against 5.5 a day earlier gives a delta of 6.5.
            if ((maxLeap != null) && (delta <= maxLeap.delta)) continue
            maxLeap = TemperatureLeap(time, todayTemp, yesterdayTime, yesterdayTemp)
        }
        return maxLeap
    }

    /**
     * Expects a DataEvent carrying LocationLoadOptions and reacts only to home loads. It schedules
     * only when the home first becomes fixed since start() and the controller is enabled.
     */
    fun onLocationChanged(event: Event) {
        if (!hasHomeLocation()) return
        val isHome = ((event as ObjectEvent).data as LocationLoadOptions).home
        if (!isHome) return
        Logger.info(TAG, "onLocationManagerChange: home changed")
        val home = homeLocation
        if ((lastHomeSetting == null) && (home.fixedHomeId != null)) {
            lastHomeSetting = home.fixedHomeId
            if (!enabled) return
            scheduleNextCheck()
        }
    }

    /**
     * The status must be non-null; switching to TV stops the controller, while switching back does
     * not restart it.
     */
    private fun onTvStatusChange(status: Boolean?) {
        val tv = checkNotNull(status)
        Logger.debug(TAG, "onTvStatusChange: isTv=$tv, started=$started")
        if (tv && started) stop()
    }

    companion object {
        private val TAG = "TemperatureLeapNotificationController"
        /**
         * Both temperatures are rounded before subtraction; 2.6 and -2.4 become 3 and -2, a
         * difference of 5.
         */
        fun exceedsThreshold(
            previousTemp: Float,
            temp: Float,
            threshold: Int
        ): Boolean {
            val previous = previousTemp.roundToInt()
            val next = temp.roundToInt()
            val deltaDegree = abs(next - previous)
            return deltaDegree >= threshold
        }
    }
}
