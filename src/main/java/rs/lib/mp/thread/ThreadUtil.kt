package rs.lib.mp.thread

import android.os.Looper

/**
 * Main-thread checks and access.
 */
object ThreadUtil {
    @JvmStatic
    fun isMainThread(): Boolean = Looper.getMainLooper()?.thread === Thread.currentThread()

    /**
     * Throws when not called on the main thread.
     */
    @JvmStatic
    fun assertMainThread() {
        check(isMainThread()) { "Not the main thread: \"${Thread.currentThread().name}\"" }
    }

    @JvmStatic
    fun assertThread() = assertMainThread()

    @JvmStatic
    fun check() = assertMainThread()

    @JvmStatic
    fun checkThread() = assertMainThread()

    @JvmStatic
    fun mainThreadController(): ThreadController = ThreadController.main

    @JvmStatic
    val mainThread: ThreadController
        get() = ThreadController.main

    /**
     * The calling thread's controller, or the main one.
     */
    @JvmStatic
    fun getThreadController(): ThreadController = ThreadController.current() ?: ThreadController.main

    @JvmStatic
    fun getController(): ThreadController = getThreadController()
}
