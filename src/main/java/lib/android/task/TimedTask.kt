package lib.android.task

import rs.lib.mp.task.Task2

/** [TimeoutTask] under the name the preload code uses: waits at most [timeoutMs] for [task]. */
open class TimedTask(timeoutMs: Long, task: Task2) : TimeoutTask(timeoutMs, task) {
    /**
     * Whether this task finishes after the timeout while [task] goes on; a TimeoutTask always
     * does, so only true is taken.
     */
    fun setAutoFinish(autoFinish: Boolean) {
        check(autoFinish) { "TimedTask always finishes after its timeout" }
    }
}
