package lib.android.task

import rs.lib.mp.task.Task2

/**
 * Runs [task] and finishes with it; with [setAutoFinish] true it finishes after [timeMs] at the
 * latest, as a [TimeoutTask], while [task] goes on.
 */
open class TimedTask(private val timeMs: Long, task: Task2) : TimeoutTask(0, task) {
    /**
     * Whether this task finishes after [timeMs] while [task] goes on; by default it waits for [task].
     */
    fun setAutoFinish(autoFinish: Boolean) {
        timeoutMs = if (autoFinish) timeMs else 0
    }
}
