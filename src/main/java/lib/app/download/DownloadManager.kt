package lib.app.download

import lib.app.preload.PreloadTask
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.task.Task2

/**
 * Lets file downloads run one after another: a download registers itself when it starts, and a
 * later load first runs the [PreloadTask] handed out here, which finishes once that download has
 * finished.
 */
class DownloadManager {
    companion object {
        private var current: Task2? = null

        @JvmStatic
        fun register(task: Task2) {
            current = task
            task.onFinishSignal.once(LibEventListener<LibEvent> {
                if (current === task) {
                    current = null
                }
            })
        }

        @JvmStatic
        fun start(task: Task2) = register(task)

        /**
         * A task to run before the next download, or null when no registered download is running.
         */
        @JvmStatic
        fun getPreloadTask(): PreloadTask? {
            val task = current ?: return null
            return PreloadTask(task)
        }

        @JvmStatic
        fun pollCached(): Task2? = getPreloadTask()
    }
}
