/*
 * Downloads a single URL into a directory by attaching to one shared master download task for that
 * URL instead of fetching the file itself. On start it either reuses the master registered in
 * FileDownloadManager for the URL or builds one through the factory. It then subscribes to the
 * master's progress, error and finish signals and starts the master only if it is not already
 * running. Those listeners copy the master's progress, errors and result file onto this task.
 * doFinish detaches them without stopping the master, so other clients keep receiving updates.
 */
package app.download

import android.net.Uri
import java.io.File
import lib.android.util.PathUtils
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController

/**
 * builder is used only when no master exists yet for the url; SpriteTreeLoadTask passes a factory
 * for its own master subclass.
 */
open class FileDownloadClientTask @JvmOverloads constructor (
    @JvmField val url: String, 
    @JvmField val dir: File,
    private val builder: FileDownloadMasterTask.Factory = FileDownloadMasterTask.Factory { FileDownloadMasterTask() },
): Task() {
    // Copied to the master's manualRetry only when this client creates the master; a reused master
    // keeps its own setting.
    @JvmField var manual = false
    var fileUri: Uri? = null
        private set
    // Filled from the master's resultFile on success, so it may point into fallbackDir rather than
    // dir.
    var file: File? = null
    var masterTask: FileDownloadMasterTask? = null
        private set
    @JvmField var fallbackDir: File? = null

    init {
        ThreadController.getMain().checkThread()
    }

    private val progressListener = object: LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent?) {
            // The listeners are attached only after masterTask is assigned in doStart, so the
            // check is expected to pass.
            val task = checkNotNull(masterTask)
            progress(task.units, task.totalUnits)
        }
    }

    private val errorListener = object: LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent?) {
            retranslateOnError(event as TaskEvent)
        }
    }

    private val finishListener = object: LibEventListener<LibEvent> {
        override fun onEvent(event: LibEvent?) {
            val task = checkNotNull(masterTask)
            // Cancellation wins over error, and error wins over success; only the success path
            // copies the result file.
            if (task.isCancelled) {
                cancel()
            } else {
                val error = task.error
                if (error != null) {
                    errorFinish(error)
                } else {
                    file = task.resultFile
                    done()
                }
            }
        }
    }

    // Runs on every outcome; the master itself is not cancelled because other clients may still
    // depend on it.
    override fun doFinish(e: TaskEvent) {
        val task = masterTask
        if (task != null) {
            task.onProgressSignal.remove(progressListener)
            task.onErrorSignal.remove(errorListener)
            task.onFinishSignal.remove(finishListener)
        }
    }

    override fun doStart() {
        ThreadController.getMain().checkThread()
        val uri = Uri.parse(url)
        // A URL without a path segment makes checkNotNull throw before any master is looked up.
        val path: String = checkNotNull(uri.lastPathSegment)
        fileUri = Uri.parse("file://" + File(dir, path).absolutePath)
        var task = FileDownloadManager.instance.getTask(url)
        masterTask = task
        if (task == null) {
            task = builder.create()
            task.bindClientTask(this)
            task.fallbackDir = fallbackDir
            masterTask = task
            task.manualRetry = manual
        } else {
            // A reused master that already failed has its stored error event re-raised on this
            // client right away; a master that finished without error cannot be reused and throws.
            val error = task.error
            if (error != null) {
                val errorEvent = task.getErrorEvent()
                if (errorEvent == null) throw IllegalStateException("errorEvent is null, error=" + this.error + ", task=" + task)
                retranslateOnError(errorEvent)
            } else if (task.isFinished) throw IllegalStateException("masterTask is finished, url=" + task.url)
        }
        // Every client sharing a master must target the same cache directory, otherwise start
        // throws.
        if (!PathUtils.isSamePath(task!!.dir.absolutePath, dir.absolutePath)) throw IllegalStateException("cache paths mismatch, uri=" + url + ", dir=" + dir + ", masterTask.dir=" + task.dir)
        task.onProgressSignal.add(progressListener)
        task.onErrorSignal.add(errorListener)
        task.onFinishSignal.add(finishListener)
        // A running master is only listened to; starting it again is skipped.
        if (task.isRunning) return
        task.start()
    }
}
