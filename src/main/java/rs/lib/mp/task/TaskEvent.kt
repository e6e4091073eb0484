package rs.lib.mp.task

import rs.lib.mp.ThreadRunnable
import rs.lib.mp.event.LibEvent

/**
 * Event of a [Task2] (its [target]): start, finish, error, progress or label change. An error
 * event carries the [retryCallback] a UI answers with, and an [action] run when nobody consumes it.
 */
open class TaskEvent(type: String) : LibEvent(type) {

    /**
     * Answer to an error: retry (optionally resetting the task), or give up.
     */
    fun interface RetryCallback {
        fun onRetry(retry: Boolean, resetMode: Boolean)
    }

    open fun getTask(): Task2 = target as Task2

    @get:JvmName("getTaskValue")
    val task: Task2
        get() = getTask()

    var retryCallback: RetryCallback? = null

    var action: ThreadRunnable? = null

    /**
     * How many parent tasks this error event has been passed up through.
     */
    var depth = 0

    var units = 0

    var totalUnits = 0

    val message: String?
        get() = task.error?.errorMessage

    val internalMessage: String?
        get() = task.error?.internalMessage

    fun runAction() {
        action?.run()
    }

    /**
     * Drops the references the event holds.
     */
    fun dispose() {
        target = null
        retryCallback = null
        action = null
    }

    companion object {
        val START = "start"
        val FINISH = "finish"
        val ERROR = "error"
        val PROGRESS = "progress"
        val LABEL = "label"
    }
}
