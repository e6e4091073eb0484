package rs.lib.mp.task

import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener

/**
 * Task made of child tasks. [doInit] (called on start) adds the children with [add]; a
 * "parallel" child starts at once, a "successive" one when no other child is running. The parent
 * finishes when all children have finished. A failing child fails the parent unless it was added
 * with canFail; a cancelled child cancels the parent. Progress is the sum of the children's.
 */
open class ParentTask : Task2() {
    private class Entry(val task: Task2, val canFail: Boolean, val mode: String)

    private val entries = ArrayList<Entry>()
    private val waiting = ArrayList<Entry>()
    private val running = ArrayList<Entry>()

    /**
     * Set once a child's error event has been passed up, so its error finish ends the parent.
     */
    private var childErrorPassedUp = false

    /** True while [doInit] runs. */
    private var initializing = false

    // A child bound to another thread (a GL task in the main thread's preload) finishes there; the
    // parent hears it on its own thread, where its children lists are kept.
    private val childFinishListener = LibEventListener<LibEvent> { e -> threadController.run { onChildFinish(e as TaskEvent) } }

    private val childErrorListener = LibEventListener<LibEvent> { e -> threadController.run { onChildError(e as TaskEvent) } }

    private val childProgressListener = LibEventListener<LibEvent> { threadController.run { updateProgress() } }

    /**
     * Marks a task that watches other work (a wait screen's task) rather than doing its own.
     */
    private var watcher = false

    val isWatcher: Boolean
        get() = watcher

    fun setWatcher(watcher: Boolean) {
        this.watcher = watcher
        // A watcher runs again with each child added after it finished.
        isRestartAllowed = watcher
    }

    /**
     * Takes [task] out of the children without cancelling it; the parent then finishes when the
     * remaining children have.
     */
    fun remove(task: Task2) {
        val entry = entries.firstOrNull { it.task === task } ?: return
        entries.remove(entry)
        waiting.remove(entry)
        val wasRunning = running.remove(entry)
        task.onFinishSignal.remove(childFinishListener)
        task.onErrorSignal.remove(childErrorListener)
        task.onProgressSignal.remove(childProgressListener)
        removeChild(task)
        if (wasRunning && isRunning) {
            startNext()
            if (running.isEmpty() && waiting.isEmpty()) {
                done()
            }
        }
    }

    /**
     * Adds the children; called from start().
     */
    protected open fun doInit() {
    }

    /**
     * Called after each child finishes, before the parent checks whether all are done.
     */
    open fun doChildFinish() {
    }

    @JvmOverloads
    fun add(task: Task2, canFail: Boolean = false, mode: String = PARALLEL) {
        // Added from another thread (the GL thread adding its preload to the main one): the child
        // joins on this task's thread.
        if (!threadController.isCurrentThread()) {
            threadController.post { add(task, canFail, mode) }
            return
        }
        val entry = Entry(task, canFail, mode)
        entries.add(entry)
        addChild(task)
        task.onFinishSignal.add(childFinishListener)
        task.onErrorSignal.add(childErrorListener)
        task.onProgressSignal.add(childProgressListener)
        // Children added by doInit wait until it has added them all, so a child that finishes at
        // once does not finish the parent before its siblings are added.
        if (!isRunning || initializing) {
            waiting.add(entry)
            // A watcher runs while it has children to watch: a child added to it starts it.
            if (watcher && !isRunning) start()
            return
        }
        if (mode == SUCCESSIVE && running.isNotEmpty() || waiting.isNotEmpty()) {
            waiting.add(entry)
            return
        }
        startChild(entry)
    }

    override fun doStart() {
        childErrorPassedUp = false
        initializing = true
        doInit()
        initializing = false
        startNext()
        // A child that failed at once leaves this task running with its error, waiting for a retry.
        if (running.isEmpty() && waiting.isEmpty() && isRunning && error == null) {
            done()
        }
    }

    private fun startNext() {
        while (waiting.isNotEmpty() && isRunning) {
            val entry = waiting[0]
            if (entry.mode == SUCCESSIVE && running.isNotEmpty()) {
                return
            }
            waiting.removeAt(0)
            startChild(entry)
        }
    }

    private fun startChild(entry: Entry) {
        running.add(entry)
        val task = entry.task
        if (task.isFinished && !task.isRestartAllowed) {
            // Already done: count it as finished at once.
            running.remove(entry)
            afterChild(entry, null)
            return
        }
        // A child its owner already started (e.g. a listener task waiting for an event) is only
        // waited for, and so is every child of a watcher: their owners start them.
        if (task.isRunning || watcher) return
        // A child bound to another thread is started there.
        task.threadController.run { task.start() }
    }

    private fun onChildFinish(e: TaskEvent) {
        val entry = entries.firstOrNull { it.task === e.task } ?: return
        // A watcher lets go of a child however it ended (the wait screen fades out when none is
        // left) and finishes with the last; the child's signals, maybe another thread's, are left.
        if (watcher) {
            entries.remove(entry)
            running.remove(entry)
            removeChild(entry.task)
            if (running.isEmpty() && waiting.isEmpty() && isRunning) done()
            return
        }
        if (!running.remove(entry)) {
            return
        }
        afterChild(entry, e)
    }

    private fun afterChild(entry: Entry, e: TaskEvent?) {
        if (!isRunning) {
            return
        }
        val task = entry.task
        if (e != null) {
            doChildFinish()
            if (!isRunning) {
                return
            }
        }
        if (task.isCancelled && !isCancelled) {
            if (isCancellable) {
                cancel()
                return
            }
        }
        val childError = task.error
        if (childError != null && !entry.canFail) {
            cancelRunningChildren()
            waiting.clear()
            if (childErrorPassedUp) {
                error = childError
                finish()
            } else {
                errorFinish(childError)
            }
            return
        }
        updateProgress()
        startNext()
        if (running.isEmpty() && waiting.isEmpty() && isRunning) {
            done()
        }
    }

    private fun onChildError(e: TaskEvent) {
        val entry = entries.firstOrNull { it.task === e.task } ?: return
        if (entry.canFail || !isRunning) {
            return
        }
        childErrorPassedUp = true
        retranslateOnError(e)
    }

    private fun updateProgress() {
        if (!progressable || entries.isEmpty()) {
            return
        }
        var units = 0
        var total = 0
        for (entry in entries) {
            val task = entry.task
            if (!task.progressable) {
                continue
            }
            if (task.totalUnits > 0) {
                units += if (task.isFinished) task.totalUnits else task.units
                total += task.totalUnits
            } else {
                units += if (task.isFinished) 1 else 0
                total += 1
            }
        }
        if (isRunning) {
            progress(units, total)
        }
    }

    private fun cancelRunningChildren() {
        val copy = ArrayList(running)
        running.clear()
        for (entry in copy) {
            val task = entry.task
            if (task.isRunning && task.isCancellable) {
                task.cancel()
            }
        }
    }

    override fun doCancel() {
        waiting.clear()
        cancelRunningChildren()
    }

    /**
     * Retries the children that failed, starts again the ones the failure cancelled and lets the
     * ones it took off the waiting list wait again.
     */
    override fun doRetry(resetMode: Boolean) {
        childErrorPassedUp = false
        for (entry in entries) {
            val task = entry.task
            if (task.error != null) {
                running.add(entry)
                task.retry(resetMode)
            } else if (task.isCancelled) {
                running.add(entry)
                task.threadController.run { task.start() }
            } else if (!task.isFinished) {
                waiting.add(entry)
            }
        }
        startNext()
        if (running.isEmpty() && waiting.isEmpty() && isRunning) {
            done()
        }
    }

    /**
     * Lets go of the children; they stay their owners' (the app disposes a finished preload and
     * goes on using what its children loaded, e.g. the sky atlas).
     */
    override fun doDispose() {
        for (entry in entries) {
            val task = entry.task
            task.onFinishSignal.remove(childFinishListener)
            task.onErrorSignal.remove(childErrorListener)
            task.onProgressSignal.remove(childProgressListener)
        }
        entries.clear()
        waiting.clear()
        running.clear()
    }

    companion object {
        const val PARALLEL = "parallel"
        const val SUCCESSIVE = "successive"
    }
}
