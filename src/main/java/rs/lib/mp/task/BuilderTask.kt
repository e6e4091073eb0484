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
            t.onErrorSignal.add { e -> onTargetError(e as TaskEvent) }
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

    /**
     * The target's error is passed up on this task's thread; a retry answered here goes back to
     * the target on its thread.
     */
    private fun onTargetError(e: TaskEvent) {
        val event = TaskEvent(TaskEvent.ERROR)
        event.target = e.task
        event.retryCallback = TaskEvent.RetryCallback { retry, resetMode -> targetThread.post { e.retryCallback?.onRetry(retry, resetMode) } }
        threadController.post {
            if (isRunning) retranslateOnError(event)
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
