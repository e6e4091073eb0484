package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import rs.lib.mp.LibRunnable
import rs.lib.mp.event.EventFlow
import rs.lib.mp.platform.PlatformFactory
import rs.lib.mp.time.Ticker

/**
 * Runs work on one thread: the thread of a [Looper], through a [Handler]. Calls made on that
 * thread can run at once ([run]); calls from other threads are queued ([post]).
 * Subclasses for threads without a looper (a GL thread) override [doPost] and [doPostDelayed].
 */
open class ThreadController @JvmOverloads constructor(val looper: Looper? = null, val name: String = "thread") {
    private val handler: Handler? = looper?.let { Handler(it) }

    /**
     * The thread this controller runs work on.
     */
    @Volatile
    var thread: Thread? = looper?.thread
        protected set

    val threadId: Long
        get() = thread?.id ?: -1L

    var isDisposed = false
        private set

    var isStopped = false
        private set

    private var paused = false

    val isPaused: Boolean
        get() = paused

    fun setPaused(value: Boolean) {
        paused = value
    }

    val isSuspended: Boolean
        get() = isPaused || isStopped

    /**
     * Dispatched on the controller's thread by whoever drives its frames.
     */
    val events = EventFlow<Any?>()

    private val myTicker: Ticker by lazy { Ticker() }

    private val afterFrameQueue = ArrayList<Runnable>()

    /**
     * Frame ticks of this thread; ticked by whoever drives its frames.
     */
    open val ticker: Ticker
        get() = myTicker

    val tickEvent: Ticker
        get() = ticker

    /**
     * Queued and not yet run: the runnable as given, and the wrapper actually posted.
     */
    private val pending = ArrayList<Pair<Runnable, Runnable>>()

    /**
     * Wrappers of [postDelayed] runnables: they wait for their time, [flush] leaves them.
     */
    private val delayed = HashSet<Runnable>()

    init {
        looper?.thread?.let { register(it, this) }
    }

    fun isCurrentThread(): Boolean = Thread.currentThread() === thread

    fun checkThread() {
        if (!isCurrentThread()) {
            throw IllegalStateException("Wrong thread: expected \"${thread?.name}\" ($name), current=\"${Thread.currentThread().name}\"")
        }
    }

    fun assertThread() = checkThread()

    fun validate() = checkThread()

    fun ensureInit() = checkThread()

    fun ensureReady() = checkThread()

    /**
     * Runs what is queued to run now (delayed posts wait for their time), on the controller's thread.
     */
    fun flush() {
        checkThread()
        val copy = synchronized(pending) { pending.filter { it.second !in delayed }.also { pending.removeAll(it) } }
        for (entry in copy) {
            doRemove(entry.second)
            if (!isDisposed) {
                entry.first.run()
            }
        }
    }

    protected open fun doPost(runnable: Runnable) {
        val h = handler ?: throw IllegalStateException("ThreadController \"$name\" has no looper")
        h.post(runnable)
    }

    protected open fun doPostDelayed(runnable: Runnable, delayMs: Long) {
        val h = handler ?: throw IllegalStateException("ThreadController \"$name\" has no looper")
        h.postDelayed(runnable, delayMs)
    }

    protected open fun doRemove(runnable: Runnable) {
        handler?.removeCallbacks(runnable)
    }

    private fun track(runnable: Runnable, isDelayed: Boolean = false): Runnable {
        lateinit var entry: Pair<Runnable, Runnable>
        val wrapper = Runnable {
            // Not run when flush, remove or cancelAll took it from the queue first (a flush on this
            // thread can run it while another thread's post is still on its way here).
            val isPending = synchronized(pending) {
                delayed.remove(entry.second)
                pending.remove(entry)
            }
            if (isPending && !isDisposed) {
                runnable.run()
            }
        }
        entry = Pair(runnable, wrapper)
        synchronized(pending) {
            pending.add(entry)
            if (isDelayed) delayed.add(wrapper)
        }
        return wrapper
    }

    private fun matches(posted: Any, target: Any): Boolean = when {
        posted === target -> true
        posted is RunnableAdapter -> matches(posted.original, target)
        posted is FunctionAdapter -> posted.original === target
        else -> false
    }

    /**
     * Drops [runnable] from the queue if it has not run yet.
     */
    fun remove(runnable: Any) {
        val removed = synchronized(pending) {
            val found = pending.filter { matches(it.first, runnable) }
            pending.removeAll(found)
            found.forEach { delayed.remove(it.second) }
            found
        }
        removed.forEach { doRemove(it.second) }
    }

    /**
     * The controller itself, for callers that reach the main queue through getInstance().
     */
    @JvmField
    val mainQueue: ThreadController = this

    /**
     * Queues [runnable] to run later on the controller's thread, even when called on it. Every
     * post of this class comes here, so a subclass can route them elsewhere (a GL queue).
     */
    open fun post(runnable: LibRunnable) {
        if (isDisposed) {
            return
        }
        doPost(track(runnable))
    }

    fun post(runnable: Runnable) {
        post(runnable as? LibRunnable ?: RunnableAdapter(runnable))
    }

    /**
     * A plain Runnable posted here, kept so that [remove] finds it.
     */
    private class RunnableAdapter(val original: Runnable) : LibRunnable {
        override fun run() = original.run()
    }

    open fun postLambda(lambda: () -> Unit) {
        post(FunctionAdapter(lambda))
    }

    fun post(f: () -> Unit) = postLambda(f)

    fun postCall(f: () -> Unit) = post(f)

    fun postLater(f: () -> Unit) = post(f)

    fun postLater(runnable: Runnable) = post(runnable)

    fun invokeLater(f: () -> Unit) = post(f)

    fun postDeferred(runnable: Runnable) = post(runnable)

    fun postDeferred(f: () -> Unit) = post(f)

    fun doLater(runnable: Runnable) = post(runnable)

    fun doLater(f: () -> Unit) = post(f)

    fun queueEvent(runnable: Runnable) = post(runnable)

    fun queueEvent(f: () -> Unit) = post(f)

    fun enqueue(runnable: Runnable) = post(runnable)

    fun enqueue(f: () -> Unit) = post(f)

    fun addTask(runnable: Runnable) = post(runnable)

    fun addTask(f: () -> Unit) = post(f)

    /**
     * The controller itself, for callers that reach the queue through it.
     */
    val queue: ThreadController
        get() = this

    /**
     * Queues [runnable] to run at the end of the current frame ([afterFrame]).
     */
    fun doAfter(runnable: Runnable) {
        synchronized(afterFrameQueue) { afterFrameQueue.add(runnable) }
    }

    /**
     * Called by the frame driver after each frame: runs what [doAfter] queued.
     */
    fun afterFrame() {
        val copy = synchronized(afterFrameQueue) { ArrayList(afterFrameQueue).also { afterFrameQueue.clear() } }
        copy.forEach { it.run() }
    }

    /**
     * Queues [runnable] on the main thread's controller.
     */
    fun runOnMainThread(runnable: Runnable) = main.post(runnable)

    open fun postDelayed(runnable: Runnable, delayMs: Long) {
        if (isDisposed) {
            return
        }
        val wrapper = track(runnable, true)
        doPostDelayed(wrapper, delayMs)
    }

    fun postDelayed(f: () -> Unit, delayMs: Long) = postDelayed(FunctionAdapter(f), delayMs)

    /**
     * A function posted here, kept so that [remove] finds it.
     */
    private class FunctionAdapter(val original: () -> Unit) : Runnable {
        override fun run() = original()
    }

    /**
     * Runs [runnable] at once when called on the controller's thread, otherwise queues it.
     */
    fun run(runnable: Runnable) {
        if (isCurrentThread()) {
            runnable.run()
        } else {
            post(runnable)
        }
    }

    fun run(f: () -> Unit) = run(Runnable { f() })

    fun runNow(runnable: Runnable) = run(runnable)

    fun runNow(f: () -> Unit) = run(f)

    fun execute(runnable: Runnable) = run(runnable)

    fun execute(f: () -> Unit) = run(f)

    /**
     * Drops everything queued and not yet run.
     */
    fun cancelAll() {
        val copy = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
        copy.forEach { doRemove(it.second) }
    }

    /**
     * Ends the work of this controller's thread; the calling thread takes over its objects, so the
     * teardown that follows a stop runs there.
     */
    fun stop(cancelPending: Boolean) {
        isStopped = true
        if (cancelPending) {
            cancelAll()
        }
        thread = Thread.currentThread()
    }

    open fun dispose(cancelPending: Boolean) {
        if (cancelPending) {
            cancelAll()
        }
        isDisposed = true
        thread?.let { unregister(it, this) }
    }

    fun dispose() = dispose(true)

    override fun toString(): String = "ThreadController($name, thread=${thread?.name})"

    companion object {
        private val byThread = HashMap<Thread, ThreadController>()

        /**
         * The main (UI) thread's controller.
         */
        @JvmStatic
        val main: ThreadController
            get() = PlatformFactory.getInstance()

        /**
         * [main] for Kotlin callers that write the getter; Java sees getMain() of [main].
         */
        @JvmStatic
        @JvmName("getMainController")
        fun getMain(): ThreadController = main

        @JvmStatic
        fun getInstance(): ThreadController = main

        @JvmStatic
        fun register(thread: Thread, controller: ThreadController) {
            synchronized(byThread) { byThread[thread] = controller }
        }

        @JvmStatic
        fun unregister(thread: Thread, controller: ThreadController) {
            synchronized(byThread) {
                if (byThread[thread] === controller) {
                    byThread.remove(thread)
                }
            }
        }

        /**
         * The controller of the calling thread: the one registered for it, or a new one for a
         * thread with a looper; null for a thread with neither.
         */
        @JvmStatic
        fun current(): ThreadController? {
            val t = Thread.currentThread()
            synchronized(byThread) { byThread[t] }?.let { return it }
            if (Looper.getMainLooper()?.thread === t) {
                return main
            }
            val looper = Looper.myLooper() ?: return null
            return ThreadController(looper, t.name)
        }
    }
}
