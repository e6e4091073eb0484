/*
 * Runs a unit of work through a start, tick and finish lifecycle, with subclasses filling in the
 * doStart, doTick, doPlay, doCancel and doFinish hooks. start() marks the script running,
 * dispatches onStartSignal and subscribes to the ticker, whose ticks call tick(), which ticks the
 * current sub-script before doTick(). finish() unsubscribes and notifies onFinishCallback, then
 * onFinishSignal; cancel() reaches the same notifications through finish(), or fires them directly
 * for a script that was never started.
 */
package rs.lib.mp.script

import rs.lib.mp.Logger
import rs.lib.mp.event.EventFlow
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.time.Ticker

open class Script() {
    /**
     * The component that drives the script
     */
    open var ticker: Ticker? = null
        set(value) {
            // Refused while running because start() subscribed to the current ticker and finish()
            // unsubscribes from whichever ticker is set at that moment.
            if (isRunning) {
                Logger.logSevere("Script is already running, skipped, script=" + this)
                return
            }
            field = value
        }

    var isStarted: Boolean = false
        protected set

    @JvmField
    var isRunning = false

    @JvmField
    var isCancelled: Boolean = false

    @JvmField
    var onFinishSignal: EventFlow<ScriptEvent> = EventFlow<ScriptEvent>()

    @JvmField
    var onStartSignal: EventFlow<ScriptEvent> = EventFlow<ScriptEvent>()

    var onFinishCallbackFun: ((Script) -> Unit)? = null
        set(value: ((Script) -> Unit)?) {
            // Setting a different function replaces onFinishCallback, whether or not that was
            // assigned directly, so the two properties share one slot.
            if (field == value) return
            field = value
            onFinishCallback = null
            if (value != null) {
                onFinishCallback =
                    object : OnFinishListener {
                        override fun onEvent(script: Script) {
                            value(script)
                        }
                    }
            }
        }
    /**
     * Called when the script finishes or is cancelled.
     */
    @JvmField
    var onFinishCallback: OnFinishListener? = null
    @JvmField
    protected var subScript: Script? = null
    open var isPlay: Boolean = true
        set(value) {
            // The pause state cascades to the active sub-script before the subclass hook runs.
            if (field == value) return
            field = value
            if (subScript != null) {
                subScript!!.isPlay = value
            }
            doPlay(value)
        }
    private val tempFinishEvent = ScriptEvent(this, "finish")

    var uin: Float = 0f

    var constructionStack: Exception? = null

    var startStack: Exception? = null

    var finishStack: Exception? = null

    /**
     * uin numbers instances in construction order (0, 1, 2, ...); the Exception objects here and
     * in start() and finish() are never thrown and just record call stacks.
     */
    init {
        uin = ourCounter
        ourCounter += 1
        constructionStack = Exception()
    }

    open fun start() {
        startStack = Exception()
        // Restarting a running script first cancels it, which fires the finish notifications
        // before the new run begins.
        if (isRunning) {
            Logger.logSevere("Script is already running, cancelled.")
            cancel()
        }
        isStarted = true
        isCancelled = false
        isRunning = true
        onStartSignal.dispatch(tempFinishEvent)
        doStart()
        ticker?.onTick?.add(onTickerTick)
    }

    fun cancel() {
        if (isCancelled) {
            Logger.logSevere("Script.cancel(), already cancelled, this=" + this)
            return
        }
        // A never-started script is not running, so finish() would reject it; the notifications
        // are fired directly instead.
        if (!isStarted) {
            isCancelled = true
            onFinishCallback?.onEvent(this)
            onFinishSignal.dispatch(tempFinishEvent)
        } else {
            // Started but not running means it already finished, so cancelling is a no-op and
            // isCancelled stays false.
            if (!isRunning) {
                return
            }
            isCancelled = true
            var subScript = subScript
            if (subScript != null && subScript.isRunning) {
                subScript.cancel()
            }
            doCancel()
            // doCancel() may end the run itself, for example by calling finish(), so finish() runs
            // only if the script is still running.
            if (!isRunning) {
                return
            }
            finish()
        }
    }

    protected open fun doStart() {}

    fun tick(time: Long) {
        // A paused script ignores the tick entirely, including its sub-script.
        if (!isPlay) {
            return
        }
        subScript?.tick(time)
        doTick(time)
    }

    protected open fun doTick(time: Long) {}

    protected open fun doPlay(play: Boolean) {}

    protected open fun doFinish() {}

    protected open fun doCancel() {}

    protected fun runSubScript(subScript: Script?) {
        runSubScript(subScript, null as OnFinishListener?)
    }

    protected fun runSubScript(
        subScript: Script?,
        onFinish: OnFinishListener?,
    ) {
        if (subScript == null) {
            Logger.logSevere("Script.runSubScript(), script missing")
            return
        }
        this.subScript?.cancel()
        this.subScript = null
        this.subScript = subScript
        subScript.onFinishSignal.once(
            object : LibEventListener<ScriptEvent> {
                override fun onEvent(e: ScriptEvent) {
                    // The identity check stops a late finish from an older child clearing a newer
                    // one; onFinish is skipped for cancelled children.
                    if (subScript == this@Script.subScript) {
                        this@Script.subScript = null
                    }
                    if (onFinish != null && !subScript.isCancelled) {
                        onFinish.onEvent(subScript)
                    }
                }
            },
        )
        subScript.start()
        // If the child finished synchronously inside start(), its listener already cleared
        // subScript and there is nothing left to pause.
        if (this.subScript == null) {
            return
        }
        subScript.isPlay = isPlay
    }

    protected open fun finish() {
        ticker?.onTick?.remove(onTickerTick)
        finishStack = Exception()
        if (!isRunning) {
            Logger.logSevere("Script.finish(), unexpected call, the script is not running")
            return
        }
        // Cleared before the hooks and notifications so that a cancel() or finish() reached from
        // them returns early instead of finishing twice.
        isRunning = false
        doFinish()
        onFinishCallback?.onEvent(this)
        onFinishSignal.dispatch(tempFinishEvent)
    }

    fun isComplete(): Boolean {
        // True only for a started script that has finished and was not cancelled; a finished run
        // stays complete until the next start.
        return isStarted && !isRunning && !isCancelled
    }

    private val onTickerTick =
        object : LibEventListener<LibEvent> {
            override fun onEvent(e: LibEvent) {
                tick(checkNotNull(ticker).time)
            }
        }

    class ScriptEvent(@JvmField var script: Script, type: String) : LibEvent(type)

    interface OnFinishListener {
        fun onEvent(script: Script)
    }

    companion object {
        private var ourCounter = 0f
    }
}
