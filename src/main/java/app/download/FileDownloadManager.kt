package app.download

/**
 * The master downloads in progress, one per URL, so that every client of a URL joins the same
 * download. Used on the main thread.
 */
class FileDownloadManager private constructor() {
    private val tasks = HashMap<String, FileDownloadMasterTask>()

    fun getTask(url: String): FileDownloadMasterTask? = tasks[url]

    fun addTask(task: FileDownloadMasterTask) {
        tasks[task.url] = task
    }

    /**
     * Only drops the entry when it still belongs to [task].
     */
    fun removeTask(task: FileDownloadMasterTask) {
        if (tasks[task.url] === task) {
            tasks.remove(task.url)
        }
    }

    companion object {
        @JvmField
        val instance = FileDownloadManager()
    }
}
