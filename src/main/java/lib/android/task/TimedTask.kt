package lib.android.task

import rs.lib.mp.task.Task2

/** [TimeoutTask] under the name the preload code uses: waits at most [timeoutMs] for [task]. */
open class TimedTask(timeoutMs: Long, task: Task2) : TimeoutTask(timeoutMs, task)
