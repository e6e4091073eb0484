package rs.lib.mp.thread

import rs.lib.mp.PlatformKt

/**
 * Coalesces "something changed" calls: [invalidate] marks the owner invalid and queues one run of
 * [runnable] on the thread controller; more invalidations before that run add nothing. [validate]
 * runs it at once if invalid, [start] runs it at once regardless, [cancel] drops a queued run.
 * Invalidations made while [runnable] runs are part of that run and queue nothing.
 */
open class ValidateAction @JvmOverloads constructor(
    private val runnable: Runnable,
    val name: String = "",
    private val threadController: ThreadController = PlatformKt.getThreadController()
) {
    var isInvalid = false
        private set

    var isDisposed = false
        private set

    private var isRunning = false

    private val queued = Runnable { validate() }

    fun invalidate() {
        if (isDisposed || isInvalid || isRunning) {
            return
        }
        isInvalid = true
        threadController.post(queued)
    }

    fun schedule() = invalidate()

    fun validate() {
        if (!isInvalid || isDisposed) {
            return
        }
        run()
    }

    fun start() {
        if (isDisposed) {
            return
        }
        run()
    }

    private fun run() {
        isInvalid = false
        threadController.remove(queued)
        isRunning = true
        try {
            runnable.run()
        } finally {
            isRunning = false
        }
    }

    fun cancel() {
        isInvalid = false
        threadController.remove(queued)
    }

    fun dispose() {
        cancel()
        isDisposed = true
    }

    override fun toString(): String = "ValidateAction($name)"
}
