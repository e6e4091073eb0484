/*
 * Finishes after delayMs on its thread controller; the posted callback does nothing once the task
 * has stopped running.
 */
package lib.android.task

import rs.lib.mp.task.Task2

/** Finishes [delayMs] after it starts. */
class DelayTask(private val delayMs: Long) : Task2() {
    private val finishRunnable = Runnable {
        if (isRunning) done()
    }

    override fun doStart() {
        threadController.postDelayed(finishRunnable, delayMs)
    }
}
