/*
 * Fetches remote config on an hourly cycle, activates it and announces changes, and offers typed
 * getters over the values it holds. start() creates the timer, then either fetches at once when a
 * download is due or schedules the next attempt. Each fetch task's start signal saves the attempt
 * time and marks the task pending. Its finish signal clears the pending task; on success it saves
 * the download time, activates the config and dispatches configChangedSignal, and it reschedules
 * once start() has run. Both timestamps live in preferences, so the interval carries across
 * restarts.
 */
package yo.host.remoteconfig

import android.os.Build
import java.util.Date
import lib.android.AndroidApp
import app.obrorio.debug.DebugLog
import lib.android.RemoteConfig
import lib.android.event.EventDispatcher
import lib.android.system.settings.LocationSettingsNavigator
import rs.lib.mp.CrashReporter
import rs.lib.mp.Flags
import rs.lib.mp.Logger
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.time.Clock
import rs.lib.mp.time.Timer
import yo.host.Host
import yo.host.settings.DebugConfig
import yo.host.settings.PurchaseConfig
import yo.host.prefs.HostPrefs

class RemoteConfigController(remoteConfig: RemoteConfig) {

    /**
     * Each timer signal starts a new fetch.
     */
    private val timerListener = object : LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent) {
            startDownloadIfIdle()
        }
    }

    /**
     * Only start() sets this flag. Rescheduling is gated on it because nextDownloadTimer exists
     * only after start().
     */
    private var scheduled = false

    /**
     * This is non-null between a task's start signal and its finish signal.
     */
    private var pendingDownloadTask: Task? = null

    @JvmField
    var remoteConfig: RemoteConfig = remoteConfig

    private lateinit var nextDownloadTimer: Timer
    @JvmField
    var configChangedSignal = EventDispatcher<Any?>()

    /**
     * Listeners are notified only after the fetched values have been activated.
     */
    private fun applyFetchedConfig() {
        setLastDownloadTime(Clock.now())
        remoteConfig.activate()
        configChangedSignal.dispatchEvent(null)
    }

    /**
     * Schedules next call depends on previous and periodicity.
     */
    private fun scheduleNextDownload() {
        val now = Clock.now()
        val lastFetchTime = getLastDownloadAttemptTime()
        var period: Long
        if (lastFetchTime != 0L) {
            // With the default hour and a last attempt 20 minutes ago, this gives 3,600,000 −
            // 1,200,000 = 2,400,000 ms.
            period = lastFetchTime + downloadIntervalMs - now
        } else {
            DebugLog.log("RemoteConfigController.scheduleNextDownloadTick(), lastFetchTime is null")
            period = downloadIntervalMs
        }
        // Test mode fixes the wait at 30 s. An attempt older than an hour yields a negative
        // period, which becomes 60 s.
        if (testMode) period = 30000
        if (period < 0) period = 60000
        nextDownloadTimer.interval = period
        // Resetting before starting restarts the countdown with the new interval.
        nextDownloadTimer.reset()
        nextDownloadTimer.start()
    }

    private fun startDownload() {
        createDownloadTask().start()
    }

    private fun startDownloadIfIdle() {
        // A pending task is only reported to the crash reporter, and a new fetch starts anyway.
        if (pendingDownloadTask != null) {
            CrashReporter.logException(IllegalStateException("myPendingDownloadTask is not null"))
        }
        startDownload()
    }

    fun createDownloadTask(): Task {
        // This is (3,600,000 − 300,000) / 1000 = 3,300 s, or 0 in test mode.
        var minimumFetchInterval = initialDownloadDelaySec
        if (RemoteConfigController.testMode) minimumFetchInterval = 0
        val task = remoteConfig.fetch(minimumFetchInterval)
        task.onStartSignal.add(object : LibEventListener<LibEvent> {
            override fun onEvent(event: LibEvent) {
                onDownloadStarted(task)
            }
        })
        // The finish signal fires on failure as well, so pending state is cleared and rescheduling
        // happens either way.
        task.onFinishSignal.add(object : LibEventListener<LibEvent> {
            override fun onEvent(event: LibEvent) {
                onDownloadFinished(task)
            }
        })
        return task
    }

    fun onDownloadFinished(task: Task) {
        pendingDownloadTask = null
        // Only a successful fetch updates the download time. The attempt time saved at start still
        // sets the next wait after a failure.
        if (task.isSuccess()) {
            applyFetchedConfig()
        }
        if (scheduled) scheduleNextDownload()
    }

    fun onDownloadStarted(task: Task) {
        val now = Clock.now()
        val last = getLastDownloadAttemptTime()
        if (last != 0L) {
            val age = now - last
            // Attempts less than 50 minutes apart are reported, with the age in minutes (1,200,000
            // ms logs as 20.0). This is skipped in test or debug mode, and the attempt time is
            // saved regardless.
            if (age < 3000000L && !testMode && !Flags.isDebug) {
                CrashReporter.setFloatKey("lastFetchAge", age / 60000f)
                CrashReporter.logException(RuntimeException("Remote config is fetched too much frequently"))
            }
        }
        setLastDownloadAttemptTime(now)
        pendingDownloadTask = task
    }

    fun getFlag(key: String): Boolean {
        return remoteConfig.getBoolean(key)
    }

    fun getBoolean(key: String): Boolean = getFlag(key)

    fun getDiscountPercent(): Long {
        // The discount key is chosen by whether the billing model is a subscription.
        return getLong(if (Host.getInstance().model.billingModel.isSubscription) "subscription_discount_percent" else "discount_percent")
    }

    fun getDiscountSaleTag(): String? {
        if (!hasDiscount()) {
            return null
        }
        val date = Date()
        val localNow = Clock.localNow()
        val month = Clock.getMonth(localNow)
        val year = Clock.getYear(localNow)
        // A mismatch is only logged. The tag is always built from Date, whose month is zero-based
        // and whose year is offset by 1900.
        if (month != date.month || year != date.year + 1900) {
            Logger.logSevere("month or year mismatch")
        }
        return "discountSale_" + date.month + "/" + (date.year + 1900)
    }

    fun getLong(key: String): Long {
        return remoteConfig.getLong(key)
    }

    fun getReleaseVersionCode(): Long {
        return getLong("release_version_code")
    }

    fun getMedMaskPercent(): Float {
        // The value is clamped to 0..1, so 35 gives 0.35, 150 gives 1.0 and negatives give 0.
        return Math.min(1f, Math.max(0f, getLong("med_mask_percent").toFloat() / 100))
    }

    fun isInternetAccessLocked(): Boolean {
        val context = Host.getInstance().context
        val versionCode = LocationSettingsNavigator.getVersionCode(context)
        val versionThreshold = remoteConfig.getLong("internet_access_lock_before_version_code")
        // Access is locked when the flag is set or when the installed version code is below the
        // configured threshold.
        return remoteConfig.getBoolean("internet_access_lock") || versionCode < versionThreshold
    }

    fun getString(key: String): String? {
        val value = remoteConfig.getString(key)
        // The SKU is substituted only for this key-and-value pair on the Huawei store.
        if ("month_sku" == key && "unlimited_monthly" == value && PurchaseConfig.store == DebugConfig.StoreVendor.HUAWEI) {
            return "unlimited_monthly_fixed"
        }
        return value
    }

    fun getDownloadTimeoutMs(requestId: String): Long {
        // Only "current" and "forecast" are accepted. Any other id is recorded and then throws.
        if ("current" != requestId && "forecast" != requestId) {
            CrashReporter.setStringKey("requestId", requestId)
            throw IllegalStateException("Unexpected requestId")
        }
        val timeoutSec = getLong(requestId + "_download_on_user_entrance_timeout_sec")
        // Outside debug mode, values below 300 (including -1 and 0) are reported and return -1. In
        // debug mode, 30 returns 30,000 and -1 stays -1.
        if (timeoutSec < 300 && !Flags.isDebug) {
            CrashReporter.setLongKey("timeoutSec", timeoutSec)
            CrashReporter.logException(IllegalStateException("timeoutSec is less than expected, skipped"))
            return -1
        }
        return if (timeoutSec != -1L) timeoutSec * 1000 else -1
    }

    fun isAggressiveBackgroundDownloadForbidden(): Boolean {
        val sdkFrom = remoteConfig.getLong("aggressive_background_download_forbidden_since_android_api")
        // This returns true only while the device API level is below the configured value.
        return Build.VERSION.SDK_INT < sdkFrom
    }

    fun hasDiscount(): Boolean {
        return getDiscountPercent() != 0L
    }


    fun isDownloadDue(): Boolean {
        val now = Clock.now()
        val lastFetch = getLastDownloadAttemptTime()
        // A download is due when no attempt is stored, when the last one is over an hour old, or
        // whenever test mode is on.
        return lastFetch == 0L || now - lastFetch > downloadIntervalMs || testMode
    }

    fun isMandatoryUpdateRequired(): Boolean {
        val versionCode = LocationSettingsNavigator.getVersionCode(AndroidApp.instance.context)
        val mandatoryVersionCode = getLong("mandatory_version_code")
        return versionCode < mandatoryVersionCode
    }

    fun isUpdateRequired(): Boolean {
        val versionCode = LocationSettingsNavigator.getVersionCode(AndroidApp.instance.context)
        val releaseVersionCode = getReleaseVersionCode()
        return versionCode < releaseVersionCode
        }

    fun isBackgroundWeatherAllowed(locationId: String?): Boolean {
        // A missing value returns false and "all" returns true. Otherwise pipe-separated parts are
        // matched as substrings of locationId, so "abc|def" allows "x_abc_1".
        val value = getString("limit_background_weather") ?: return false
        if ("all" == value) {
            return true
        }
        if (locationId == null) return false
        val expected = value.split("\\|".toRegex()).toTypedArray()
        for (item in expected) {
            if (locationId.contains(item)) {
                return true
            }
        }
        return false
    }

    fun start() {
        scheduled = true
        // The timer must exist before any scheduleNextDownload call, which replaces this initial
        // interval.
        nextDownloadTimer = Timer(3600000L, 1)
        nextDownloadTimer.signal.add(timerListener)
        if (isDownloadDue()) {
            // A due fetch starts only when none is pending. The next schedule then comes from
            // onDownloadFinished.
            if (pendingDownloadTask == null) startDownload()
        } else {
            scheduleNextDownload()
        }
    }

    /** The native splash ad may be shown at start ("native_splash_enabled"). */
    fun isNativeSplashEnabled(): Boolean = getFlag("native_splash_enabled")

    /**
     * How old shown [requestId] weather ("current" or "forecast") may get before the app reloads
     * it, in ms, from "<requestId>_update_interval_sec"; -1 when no positive interval is set.
     */
    fun getUpdateInterval(requestId: String): Long {
        val sec = getLong(requestId + "_update_interval_sec")
        // For example, 900 gives 900,000 ms, and 0 or negative values give -1.
        return if (sec > 0) sec * 1000 else -1
    }

    fun shouldShowPostSplashInterstitial(): Boolean {
        val configAllowing = getFlag("post_splash_interstitial")
        val launchCount = HostPrefs.getLaunchCount()
        val minCount = getLong("psi_minimal_launch_count")
        // Both the flag and a launch count of at least the configured minimum are required.
        return configAllowing && launchCount >= minCount
    }

    companion object {
        /**
         * Test mode sets a 30 s schedule and a fetch interval of 0, makes a download always due,
         * and mutes the frequency report.
         */
        @JvmField
        var testMode = false

        @JvmStatic
        fun canDownloadToday(): Boolean {
            // "Today" is judged by the last successful download, not by the last attempt.
            return isNotDownloadedToday()
        }

        @JvmStatic
        fun resetDownloadAttempt() {
            resetLastDownloadAttempt()
        }

        fun getLastDownloadAttemptTime(): Long {
            // Attempt time and download time are kept under separate keys.
            return Clock.parseTimestamp(AndroidApp.instance.preferences.getString("remoteConfigDownloadAttemptTimestamp", null))
        }

        fun getLastDownloadTime(): Long {
            return Clock.parseTimestamp(AndroidApp.instance.preferences.getString("remoteConfigDownloadTimestamp", null))
        }

        fun resetLastDownloadAttempt() {
            // This stores a formatted 0, and the code here reads a stored 0 as no earlier attempt.
            setLastDownloadAttemptTime(0)
        }

        fun setLastDownloadAttemptTime(remoteConfigDownloadTime: Long) {
            val editor = AndroidApp.instance.preferences.edit()
            editor.putString("remoteConfigDownloadAttemptTimestamp", Clock.formatTimestamp(remoteConfigDownloadTime))
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply()
        }

        fun setLastDownloadTime(remoteConfigDownloadTime: Long) {
            val editor = AndroidApp.instance.preferences.edit()
            editor.putString("remoteConfigDownloadTimestamp", Clock.formatTimestamp(remoteConfigDownloadTime))
            editor.apply()
        }

        fun isNotDownloadedToday(): Boolean {
            return !Clock.isToday(getLastDownloadTime())
        }


        /**
         * Starts every hour
         */
        private val downloadIntervalMs = 3600000L
        private val initialDownloadDelaySec = Math.max(0L, (downloadIntervalMs - 300000L) / 1000L)
    }
}
