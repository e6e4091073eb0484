/*
 * Performs the real HTTP download of one URL into a directory, one instance shared by all
 * FileDownloadClientTask clients of that URL. bindClientTask must run before start so that url,
 * dir and name are set. doStart registers the task with FileDownloadManager and finishes at once
 * if the file already exists in dir or fallbackDir. Otherwise startDownload streams the body into
 * a ".download" temp file through AndroidNetworking. DownloadListener then renames that file to
 * the final name or finishes with an RsError. doFinish unregisters the task and tears down the
 * request, while a retry clears the error and downloads again. Subclasses can change hasLocalFile,
 * finishTask and doRetryDownload.
 */
package app.download

import android.net.Uri
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import java.io.File
import kotlin.math.roundToInt
import lib.android.AndroidApp
import rs.lib.mp.Logger
import rs.lib.mp.Analytics
import rs.lib.mp.ExceptionUtil
import rs.lib.mp.Flags
import rs.lib.mp.RsError
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.http.HttpClientProvider
import rs.lib.mp.network.InternetLock
import rs.lib.mp.network.NetworkTracker
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent

open class FileDownloadMasterTask: Task() {
    /**
     * Captured at construction only so the beta duplicate warning in doStart can print where both
     * competing tasks were created.
     */
    private val creationStack: Exception = Exception()
    private var downloadRequest: ANRequest<*>? = null
    /**
     * Serves as isManual for the first download attempt, which adds a "manual: true" request
     * header.
     */
    var manualRetry: Boolean = false
    lateinit var url: String
    lateinit var dir: File
    var resultFile: File? = null
    var fallbackDir: File? = null

    init {
        AndroidApp.instance.mainThreadController.flush()
        userCanRetryAfterError = true
    }

    fun interface Factory {
        fun create(): FileDownloadMasterTask
    }

    fun bindClientTask(clientTask: FileDownloadClientTask) {
        url = clientTask.url
        dir = clientTask.dir
        name = "FileDownloadMasterTask, url=" + url
    }

    /**
     * Looks first in dir and then in fallbackDir for the URL's last path segment, e.g.
     * ".../tree_3.zip" gives tree_3.zip, and stores the first hit in resultFile.
     */
    protected open fun hasLocalFile(): Boolean {
        val fileName = checkNotNull(Uri.parse(url).lastPathSegment)
        val file = File(dir, fileName)
        if (file.exists()) {
            resultFile = file
            return true
        }
        val fallbackDir = fallbackDir
        if (fallbackDir != null) {
            val fallbackFile = File(fallbackDir, fileName)
            if (fallbackFile.exists()) {
                resultFile = fallbackFile
                return true
            }
        }

        return false
    }

    /**
     * DownloadListener calls this after a successful rename; subclasses override it to
     * post-process the file before finishing.
     */
    protected open fun finishTask() {
        done()
    }

    /**
     * Unregistering from the manager lets the next client for this URL create a fresh master; an
     * in-flight request is detached from progress, cancelled and destroyed.
     */
    override fun doFinish(e: TaskEvent) {
        FileDownloadManager.instance.removeTask(this)
        if (Flags.isBeta) {
            tasksByUrl.remove(this.url)
        }

        val r = downloadRequest
        if (r != null) {
            r.setDownloadProgressListener(null)
            r.cancel(true)
            r.destroy()
            downloadRequest = null
        }
    }

    override fun doRetry(isManual: Boolean) {
        AndroidApp.instance.mainThreadController.flush()
        // The previous error is cleared before downloading again so that a stale error is not
        // reported from the new attempt.
        error = null
        doRetryDownload(isManual)
    }

    override fun doStart() {
        val taskQueue = AndroidApp.instance.mainThreadController
        taskQueue.flush()
        FileDownloadManager.instance.addTask(this)
        if (hasLocalFile()) {
            done()
            return
        }
        // Beta builds only: if another master for the same URL is registered, a warning with both
        // creation traces is logged, and this task then replaces it in the map.
        if (Flags.isBeta) {
            val url = url
            val pendingTask = tasksByUrl[url]
            if (pendingTask != null) {
                Logger.warning("BETA. FileDownloadMasterTask.doStart(), file is already being downloaded", """
                        url=$url, createTrace...
                        ${ExceptionUtil.stackTraceOf(creationStack)}, pendingTask.createTrace...
                        ${ExceptionUtil.stackTraceOf(pendingTask.creationStack)}
                        """.trimIndent()
                )
            }
            tasksByUrl[url] = this
        }

        startDownload(manualRetry)
    }

    protected open fun doRetryDownload(isManual: Boolean) {
        if (downloadRequest != null) {
            Logger.info("doRetryDownload(), downloadRequest != null")
        }
        startDownload(isManual)
    }

    protected fun startDownload(isManual: Boolean) {
        // The temp name is the final name plus ".download", e.g. tree_3.zip.download; a leftover
        // partial file from an earlier attempt is deleted first.
        dir.mkdirs()
        val file = File(dir, checkNotNull(Uri.parse(url).lastPathSegment))
        val downloadFile = File(dir, file.name + ".download")
        if (downloadFile.exists()) {
            downloadFile.delete()
        }

        Analytics.logEvent("download_file", hashMapOf("name" to file.name))
        Logger.debug("download_file, path=" + file.path)

        NetworkTracker.onLoadConstructionStart(this.url, constructionStack, name, isManual)

        // The lock is checked after the analytics and NetworkTracker calls, so a blocked attempt
        // is still recorded before the task fails without touching the network.
        if (InternetLock.isActive) {
            val e = RsError("internetAccessLocked", ErrorStrings.get("Update error"))
            e.internalMessage = "InternetLock activated"
            errorFinish(e)
            return
        }

        val req = AndroidNetworking.download(this.url, downloadFile.parent, downloadFile.name)
            .setTag(this.url)
            .setOkHttpClient(HttpClientProvider.get())
            .doNotCacheResponse()
            .setPriority(Priority.MEDIUM)
        if (isManual) {
            req.addHeaders("manual", "true")
        }

        val request = req.build()
        downloadRequest = request
        // Progress is routed through the companion helper, which turns byte counts into a
        // percentage.
        request.setDownloadProgressListener { bytesRead: Long, totalBytes: Long -> onDownloadProgress(this, bytesRead, totalBytes) }
        request.startDownload(DownloadListener(request, this, downloadFile, file))
    }

    /**
     * Handles the outcome of one request, knowing the temp file written by the request and the
     * final file it must become.
     */
    class DownloadListener(private val request: ANRequest<*>, private val task: FileDownloadMasterTask, private val tempFile: File, private val targetFile: File) : com.androidnetworking.interfaces.DownloadListener {
        override fun onError(error: ANError) {
            request.setDownloadProgressListener(null)
            Logger.debug("onDownloadError(), error=" + error + ", uri=" + task.url)
            var text: String = ErrorStrings.get("Network error")
            var code = "loadError"
            // Only the "connectionError" detail is reported as noConnection; every other failure
            // uses the generic loadError code.
            if ("connectionError" == error.errorDetail) {
                text = ErrorStrings.get("No connection")
                code = "noConnection"
            }
            val e = RsError(code, error, text)
            e.internalMessage = "url=" + task.url
            // Clearing the request first makes doFinish skip cancelling and destroying a request
            // that has already ended.
            task.downloadRequest = null
            task.errorFinish(e)
        }

        override fun onDownloadComplete() {
            request.setDownloadProgressListener(null)
            Logger.debug("onDownloadComplete(), uri=" + task.url)
            // A cancelled task ignores completion and leaves the temp file unrenamed.
            if (task.isCancelled) return
            // resultFile is set even when the rename fails.
            val success = tempFile.renameTo(targetFile)
            task.resultFile = targetFile
            if (success) {
                task.finishTask()
            } else {
                task.logFormatted("downloadFile: ERROR renaming %s to %s", tempFile.absolutePath, targetFile.absolutePath)
                task.downloadRequest = null
                task.errorFinish(RsError("error", ErrorStrings.get("Error"), "Error saving download file"))
            }
        }
    }

    /**
     * String.format is applied only when arguments are given, so a message containing a literal
     * "%" and no arguments is logged unchanged.
     */
    protected fun logFormatted(message: String, vararg args: Any?) {
        var text = message
        if (args.isNotEmpty()) {
            text = java.lang.String.format(message, *args)
        }
        Logger.logWithTag("FileDownloadMasterTask", super.toString() + "::" + text)
        super.log(text)
    }

    override fun toString(): String {
        var shortUri = url
        if (shortUri.endsWith(".png") || shortUri.endsWith(".jpg")) {
            val i = shortUri.lastIndexOf("/") + 1
            shortUri = shortUri.substring(i)
        }
        return super.toString() + ", resource=" + shortUri
    }

    companion object {
        /**
         * Filled and cleared only in beta builds; used solely to detect two masters downloading
         * the same URL.
         */
        private val tasksByUrl = HashMap<String, FileDownloadMasterTask>()

        /**
         * Reports progress as a percentage out of 100, e.g. 512 of 2048 bytes gives 25.0, which
         * rounds to 25. An unknown or zero total size, or an already finished task, is skipped.
         */
        private fun onDownloadProgress(task: FileDownloadMasterTask, bytesDownloaded: Long, totalSize: Long) {
            if (totalSize <= 0) return
            val isFinished = task.isFinished
            if (isFinished) {
                return
            }
            val downloaded = bytesDownloaded * 100f / totalSize
            task.progress(downloaded.roundToInt(), 100)
        }
    }
}
