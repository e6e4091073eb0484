package lib.android.download

import rs.lib.mp.task.Task2

/** The download tasks now running; each leaves the registry when it finishes. */
class DownloadTaskRegistry {
    companion object {
        private val tasks = ArrayList<Task2>()

        @JvmStatic
        fun register(task: Task2) {
            synchronized(tasks) {
                if (tasks.contains(task)) return
                tasks.add(task)
            }
            task.onFinishSignal.add { synchronized(tasks) { tasks.remove(task) } }
        }

        @JvmStatic
        fun getTasks(): List<Task2> = synchronized(tasks) { ArrayList(tasks) }
    }
}
