package lib.android.file

import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.Task2

/** Holds the file tasks (purges, moves) now running as children of [runningFileTasks]. */
class FilePurgeManager {
    companion object {
        @JvmStatic
        val runningFileTasks: Task2 = ParentTask()
    }
}
