package rs.lib.mp.task

import rs.lib.mp.thread.ThreadController

/**
 * Runs a task on another thread: on start, [builder] makes the [target] task on [targetThread]
 * and starts it there; when it finishes, this task finishes on its own thread with the target's
 * error or cancel. Cancelling this task cancels the target.
 */
open class BuilderTask(
    private val targetThread: ThreadController,
    private val builder: TaskBuilder
) : Task2() {
    /**
     * The task made by the builder; set on the target thread.
     */
    @Volatile
    var target: Task2? = null
        private set

    override fun doStart() {
        targetThread.post {
            if (isCancelled) {
                return@post
            }
            val t = builder.build()
            target = t
            t.onFinishCallbackFun = { e -> onTargetFinish(e.task) }
            if (t.isFinished) {
                onTargetFinish(t)
            } else {
                t.start()
            }
        }
    }

    private fun onTargetFinish(t: Task2) {
        val error = t.error
        val cancelled = t.isCancelled
        threadController.post {
            if (!isRunning) {
                return@post
            }
            when {
                error != null -> errorFinish(error)
                cancelled -> if (isCancellable) cancel() else done()
                else -> done()
            }
        }
    }

    override fun doCancel() {
        targetThread.post {
            val t = target ?: return@post
            if (t.isRunning && t.isCancellable) {
                t.cancel()
            }
        }
    }
}
