package lib.android.task

import rs.lib.mp.task.Task2

/**
 * Runs [task] and finishes with it (its error included), or finishes successfully after
 * [timeoutMs] with [timedOut] set while [task] goes on. A timeout of 0 waits for [task].
 */
open class TimeoutTask(protected var timeoutMs: Long, val task: Task2) : Task2() {
    @JvmField
    var timedOut = false

    private val timeoutRunnable = Runnable {
        if (isFinished || isCancelled) return@Runnable
        timedOut = true
        done()
    }

    override fun doStart() {
        task.onFinishSignal.add { onTaskFinish() }
        if (timeoutMs > 0) threadController.postDelayed(timeoutRunnable, timeoutMs)
        task.start()
    }

    private fun onTaskFinish() {
        if (isFinished || isCancelled) return
        val error = task.error
        when {
            task.isCancelled -> cancel()
            error != null -> errorFinish(error)
            else -> done()
        }
    }

    override fun doCancel() {
        if (task.isRunning) task.cancel()
    }
}
