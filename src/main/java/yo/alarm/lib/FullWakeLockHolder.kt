/*
 * Keeps one full wake lock on behalf of many callers by counting requests. The first request
 * creates the lock and acquires it, and later requests only raise the count. Each release lowers
 * the count, and the lock is freed only when the count returns to zero. Both calls return true
 * only when the lock is actually acquired or freed, and each checks its thread through
 * ThreadAssert.
 */
package yo.alarm.lib

import android.content.Context
import android.os.PowerManager
import lib.android.AndroidApp
import rs.lib.mp.Logger
import rs.lib.mp.strings.ThreadAssert

object FullWakeLockHolder {
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Number of outstanding requests, so each successful request must be matched by exactly one
     * release.
     */
    private var counter = 0
    private val context = AndroidApp.getInstance().context

    @Suppress("unused")
    val isHeld: Boolean
        get() = !(wakeLock == null)

    fun requestWakeLock(): Boolean {
        ThreadAssert.assertThread()
        counter++
        if (counter > 1) {
            Logger.info("FullWakeLockHolder", "requestWakeLock: already held. Counter=" + counter)
            return false
        }
        Logger.info("FullWakeLockHolder", "requestWakeLock: creating lock")
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // FULL_WAKE_LOCK keeps the screen at full brightness, and ACQUIRE_CAUSES_WAKEUP switches
        // the screen on when the lock is acquired.
        val wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, context.packageName + ":" + "FullWakeLockHolder")
        wakeLock.acquire()
        this.wakeLock = wakeLock
        return true
    }

    fun releaseWakeLock(): Boolean {
        ThreadAssert.assertThread()
        // A release with no outstanding request is ignored, which keeps the counter from going
        // negative.
        if (counter == 0) {
            Logger.info("FullWakeLockHolder", "releaseWakeLock. NOT held")
            return false
        }
        counter--
        if (counter > 0) {
            Logger.info("FullWakeLockHolder", "releaseWakeLock: still held. Counter=$counter")
            return false
        }
        Logger.info("FullWakeLockHolder", "releaseWakeLock: releasing")
        checkNotNull(wakeLock).release()
        wakeLock = null
        return true
    }
}
