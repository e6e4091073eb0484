package rs.lib.mp.platform

import android.os.Looper
import android.view.Choreographer
import rs.lib.mp.time.Ticker
import rs.lib.mp.thread.ThreadController
import java.util.concurrent.Executors

/**
 * The platform's main-thread controller: work posted here runs on the app's main (UI) thread.
 * [doAsync] runs work on a background thread and [postAsync] hands the result back here.
 */
open class PlatformFactory : ThreadController(Looper.getMainLooper(), "main") {
    private var isFrameLoopOn = false

    private val frameCallback = Choreographer.FrameCallback { frameTimeNanos -> onFrame(frameTimeNanos) }

    /**
     * The main thread's frame ticks, driven by the Choreographer while anybody listens.
     */
    override val ticker: Ticker
        get() {
            val t = super.ticker
            startFrameLoop()
            return t
        }

    private fun startFrameLoop() {
        if (isFrameLoopOn || !isCurrentThread()) {
            return
        }
        isFrameLoopOn = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    private fun onFrame(@Suppress("UNUSED_PARAMETER") frameTimeNanos: Long) {
        val t = super.ticker
        if (!t.hasListeners() || isDisposed) {
            isFrameLoopOn = false
            return
        }
        t.tick()
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    fun assertCurrentThread() = checkThread()

    fun check() = checkThread()

    fun runLater(f: () -> Unit) = post(f)

    fun runOnMainThread(f: () -> Unit) = post(f)

    fun runOnUiThread(f: () -> Any?) = post { f() }

    fun submit(f: () -> Unit) = post(f)

    fun schedule(runnable: Runnable, delayMs: Long) = postDelayed(runnable, delayMs)

    fun schedule(f: () -> Unit, delayMs: Long) = postDelayed(f, delayMs)

    fun cancel(runnable: Any) = remove(runnable)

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
