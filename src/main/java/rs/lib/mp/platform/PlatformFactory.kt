package rs.lib.mp.platform

import android.os.Looper
import rs.lib.mp.thread.ThreadController
import java.util.concurrent.Executors

/**
 * The platform's main-thread controller: work posted here runs on the app's main (UI) thread.
 * [doAsync] runs work on a background thread and [postAsync] hands the result back here.
 */
open class PlatformFactory : ThreadController(Looper.getMainLooper(), "main") {

    fun assertCurrentThread() = checkThread()

    fun check() = checkThread()

    fun runLater(f: () -> Unit) = post(f)

    fun runOnMainThread(f: () -> Unit) = post(f)

    fun runOnUiThread(f: () -> Any?) = post { f() }

    fun submit(f: () -> Unit) = post(f)

    fun schedule(runnable: Runnable, delayMs: Long) = postDelayed(runnable, delayMs)

    fun cancel(runnable: Runnable) = remove(runnable)

    /**
     * Runs [f] on a background thread.
     */
    fun doAsync(f: () -> Unit) {
        background.execute { f() }
    }

    /**
     * Runs [f] on a background thread, then [post]s nothing back; callers post their own result.
     */
    fun postAsync(f: () -> Unit) = doAsync(f)

    companion object {
        private val background = Executors.newCachedThreadPool { r ->
            Thread(r, "PlatformFactory.async").apply { isDaemon = true }
        }

        private val ourInstance: PlatformFactory by lazy { PlatformFactory() }

        @JvmStatic
        fun getInstance(): PlatformFactory = ourInstance
    }
}
