/*
 * Checks the calling thread against the thread that runs Android's main Looper and, on a mismatch,
 * logs a severe message with the caller's stack instead of throwing, so the call goes on. The
 * other methods delegate to these two checks.
 */
package rs.lib.mp.strings

import android.os.Looper
import rs.lib.mp.Logger

/**
 * Thread assertions: a call on the wrong thread is logged as severe, with the caller's stack.
 */
object ThreadAssert {
    private fun isMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

    @JvmStatic
    fun assertMainThread() {
        if (!isMainThread()) {
            Logger.logSevere("not main thread, thread=" + Thread.currentThread().name + "\n" + Logger.getCallerStackTrace())
        }
    }

    @JvmStatic
    fun assertThread() = assertMainThread()

    @JvmStatic
    fun check() = assertMainThread()

    @JvmStatic
    fun assertWorkerThread() {
        if (isMainThread()) {
            Logger.logSevere("main thread, a worker thread expected\n" + Logger.getCallerStackTrace())
        }
    }

    @JvmStatic
    fun assertBackgroundThread() = assertWorkerThread()
}
