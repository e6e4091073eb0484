package lib.android.thread

import android.os.Looper
import java.util.concurrent.CountDownLatch
import rs.lib.mp.thread.ThreadController

/**
 * [ThreadController] on Android, with the extra entry points the Android side calls. Threads
 * without a [Looper] (a GL thread) pass null and override doPost/doPostDelayed.
 */
open class AndroidThreadController(looper: Looper?, name: String = looper?.thread?.name ?: "thread") : ThreadController(looper, name) {

    fun schedule(f: () -> Unit) = post(f)

    /** Runs [f] at once when called on this thread, otherwise queues it. */
    fun runWhenReady(f: () -> Unit) = run(f)

    /** Runs [f] on this thread and returns when it is done. */
    fun postSync(f: () -> Unit) {
        if (isCurrentThread()) {
            f()
            return
        }
        val latch = CountDownLatch(1)
        post {
            try {
                f()
            } finally {
                latch.countDown()
            }
        }
        latch.await()
    }
}
