package app.download

import rs.lib.mp.event.LibEventListener
import rs.lib.mp.task.Task2

/**
 * The last sprite tree load started and not yet finished; the next load waits for it, so the
 * loads run one after another.
 */
object LoadTaskQueue {
    var previousTask: Task2? = null
        private set

    fun register(task: Task2) {
        previousTask = task
        task.onFinishSignal.add(LibEventListener {
            if (previousTask === task) {
                previousTask = null
            }
        })
    }
}
