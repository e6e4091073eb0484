package lib.app.preload

import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.task.Task2

/**
 * Waits for another task: finishes as soon as [target] has finished, whatever its result.
 */
class PreloadTask(private val target: Task2) : Task2() {
    private val targetFinishListener = LibEventListener<LibEvent> {
        if (isRunning) {
            done()
        }
    }

    override fun doStart() {
        if (target.isFinished) {
            done()
            return
        }
        target.onFinishSignal.once(targetFinishListener)
    }

    override fun doCancel() {
        target.onFinishSignal.remove(targetFinishListener)
    }
}
