/*
 * Loads a sprite tree by downloading a versioned zip and then loading its unpacked data from disk,
 * with each step on its own thread. The outer task is built on the renderer thread. It adds a
 * ThreadSwitchTask that builds a LoadTask through the main-thread controller. LoadTask first waits
 * for a task polled from DownloadManager, or else starts a SpriteTreeDownloadTask at once. On a
 * successful download, a finish listener finds the .bin file and adds SpriteTreeDiskLoadTask on
 * the renderer's thread controller. Cancellation passes both ways between the outer task and
 * mainThreadTask, and beta builds track running instances per zip url in a shared map.
 */
package app.load.spritetree

import java.io.File
import lib.android.AndroidApp
import rs.lib.mp.Logger
import lib.app.download.DownloadManager
import rs.lib.mp.CrashReporter
import rs.lib.mp.Flags
import rs.lib.mp.RsError
import rs.lib.mp.ExceptionUtil
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.display.RendererObject
import rs.lib.mp.display.SpriteTreeDiskLoadTask
import rs.lib.mp.task.ParentTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.BuilderTask as ThreadSwitchTask
import rs.lib.mp.event.EventFlow

/**
 * Parent task bound to one renderer; the fileName and version pair names both the zip on the
 * server and the cached data, and flags are handed unchanged to the disk load.
 */
class SpriteTreeDownloadTask2(fileName: String, version: Int, renderer: GlStageRenderer, cacheDir: File, serverDirUrl: String, private val flags: Int): RendererObject(renderer) {
    @JvmField
    var ready = EventFlow<Any?>()
    val fileName: String
    private val version: Int
    private val cacheDir: File
    /**
     * Optional second directory, given to the inner download and searched for the .bin file when
     * the cache dir lacks it.
     */
    var file: File? = null
    private val zipUrl: String
    /**
     * Beta only: stack captured at creation and again in doInit, reported if another instance of
     * the same url overlaps this one.
     */
    private var creationStack: RuntimeException? = null
    private var stageName: String? = null
    /**
     * Current main-thread child; cleared in doFinish, and doRetry refuses to replace it while it
     * still runs.
     */
    private var mainThreadTask: ThreadSwitchTask? = null


    init {
        Logger.log("SpriteTreeDownloadTask(), serverDir=$serverDirUrl, fileName=$fileName")
        // The constructor is checked against the renderer's thread controller, so it must run on
        // that thread.
        renderer.threadController.checkThread()
        this.cacheDir = cacheDir
        this.fileName = fileName
        this.version = version
        // For example, fileName "tree" and version 2 give "tree_2.zip", fetched from serverDirUrl
        // + "/tree_2.zip".
        val zipName = fileName + "_" + version + ".zip"
        this.zipUrl = serverDirUrl + "/" + zipName
        setName("SpriteTreeDownloadTask(), zipName=" + zipName)
        if (Flags.isBeta) {
            creationStack = RuntimeException()
            stageName = checkNotNull(renderer.stage2).name
        }
        setUserCanRetryAfterError(true)
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        Logger.log("SpriteTreeDownloadTask.doFinish(), zipUrl=$zipUrl")

        if (Flags.isBeta) {
            // Drops this url from the beta map so a later load of the same file is not reported as
            // parallel.
            pendingTasks.remove(zipUrl)
        }
        // Cancelling the outer task also cancels a still-running main-thread child.
        if (isCancelled) {
            val task = mainThreadTask
            if (task != null && task.isRunning) {
                Logger.log("Before mainThreadTask.cancel()")
                task.cancel()
            }
        }
        mainThreadTask = null
    }

    override fun doInit() {
        val stage = checkNotNull(renderer.getStage())
        Logger.log("SpriteTreeDownloadTask.doInit(), zipUrl=" + zipUrl + ", stage.name=" + stage.name)
        // Beta builds remember running tasks per zip url to report parallel loads of the same file
        if (Flags.isBeta) {
            creationStack = RuntimeException()
            stageName = stage.name
            val t: SpriteTreeDownloadTask2? = pendingTasks[zipUrl]
            // A pending task only counts as parallel when its renderer has the same hash code as
            // this one.
            if (t != null && t.renderer.hashCode() == renderer.hashCode()) {
                val crashReporter = CrashReporter.Companion
                crashReporter.setStringKey("stageName", stageName)
                crashReporter.setStringKey("zipUrl", zipUrl)
                crashReporter.setBoolKey("pending.finished", t.isFinished)
                crashReporter.setBoolKey("pending.cancelled()", t.isCancelled)
                crashReporter.setStringKey("pending.error", t.getError().toString())
                crashReporter.setIntKey("renderer.hash", renderer.hashCode())
                crashReporter.setIntKey("pending.renderer.hash", t.renderer.hashCode())
                val pendingStack: RuntimeException? = t.creationStack
                if (pendingStack != null) {
                    crashReporter.setStringKey("pending.stack", ExceptionUtil.stackTraceOf(pendingStack, true))
                }
                crashReporter.logException(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
            }
            // Overwrites any earlier entry for the url, so the map holds the newest instance.
            pendingTasks[zipUrl] = this
        }
        val task = ThreadSwitchTask(AndroidApp.getInstance().mainThreadController, LoadTaskFactory())
        task.setName("SpriteTreeDownloadTask.mainThreadTask, zipUrl=" + zipUrl)
        task.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A cancelled child cancels the parent, but only if the parent is not already
                // cancelled, so cancellation started by doFinish does not loop back.
                if (!isCancelled && task.isCancelled) cancel()
            }
        }
        add(task)
        mainThreadTask = task
    }

    override fun doRetry(manual: Boolean) {
        // The error is cleared before the new child is built, so the retry starts from a clean
        // state.
        setError(null)
        if (mainThreadTask?.isRunning ?: false) {
            throw IllegalStateException("mainThreadTask is running.")
        }
        val factory = LoadTaskFactory()
        // A manual retry is passed down as the download's manual flag.
        factory.retry = manual
        val task = ThreadSwitchTask(AndroidApp.getInstance().mainThreadController, factory)
        task.setName("SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=" + this.zipUrl)
        add(task)
        mainThreadTask = task
    }

    override fun toString(): String {
        return "${super.toString()}, zipUrl=$zipUrl"
    }


    /**
     * Builds a fresh LoadTask each time the ThreadSwitchTask asks for one, carrying the retry
     * flag.
     */
    private inner class LoadTaskFactory : TaskBuilder {
        var retry: Boolean = false
        override fun build(): Task2 {
            return LoadTask(retry)
        }
    }

    inner class LoadTask(
        private val retry: Boolean
    ) : ParentTask() {
        private var diskLoadTask: ThreadSwitchTask? = null

        private val finishListener = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                val downloadTask = event.getTask() as SpriteTreeDownloadTask
                Logger.log("downloadTask.isSuccess()=" + downloadTask.isSuccess)
                if (!downloadTask.isSuccess) return
                // With cacheDir "/c", fileName "tree" and version 2, filePath is "/c/tree_2" and
                // the data file is "/c/tree_2.bin"; the path goes to the disk load without the
                // extension.
                var filePath = this@SpriteTreeDownloadTask2.cacheDir.path + "/" + this@SpriteTreeDownloadTask2.fileName + "_" + this@SpriteTreeDownloadTask2.version
                val dataFile = File(filePath + ".bin")
                val file = this@SpriteTreeDownloadTask2.file
                // Fall back to the alternative location when the bin file is not in the cache dir
                if (file != null && !dataFile.exists()) {
                    filePath = file.path + "/" + this@SpriteTreeDownloadTask2.fileName + "_" + this@SpriteTreeDownloadTask2.version
                    val fallbackDataFile = File(file.path + "/" + this@SpriteTreeDownloadTask2.fileName + "_" + this@SpriteTreeDownloadTask2.version + ".bin")
                    if (!fallbackDataFile.exists()) {
                        val crashReporter = CrashReporter.Companion
                        crashReporter.setStringKey("filePath", filePath)
                        val stringBuilder = java.lang.StringBuilder()
                        stringBuilder.append("SpriteTree bin file missing even in cache")
                        crashReporter.logException(IllegalStateException(stringBuilder.toString()))
                        // Both locations lack the .bin file, so the LoadTask fails with a
                        // localized error and no disk load is added.
                        this@LoadTask.errorFinish(RsError("error", ErrorStrings.get("Error")))
                        return
                    }
                }
                // A disposed renderer cannot take the disk load, so the LoadTask fails instead.
                if (this@SpriteTreeDownloadTask2.renderer.isDisposed) {
                    this@LoadTask.errorFinish(RsError("error", "Error"))
                    return
                }
                val stage = this@SpriteTreeDownloadTask2.renderer.threadController
                val resultPath = filePath
                Logger.log("before diskLoadTask = new ThreadSwitchTask()")
                // The disk load is built and run through the renderer's thread controller, not the
                // main thread.
                val diskLoadTask = ThreadSwitchTask(stage, object : TaskBuilder {
                    override fun build(): Task2 = SpriteTreeDiskLoadTask(this@SpriteTreeDownloadTask2.renderer, resultPath, flags)
                })
                this@LoadTask.add(diskLoadTask)
                this@LoadTask.diskLoadTask = diskLoadTask
            }
        }

        private fun addDownloadTask() {
            // The LoadTask is registered with DownloadManager before its download child is added.
            DownloadManager.register(this)
            val downloadTask = SpriteTreeDownloadTask(this@SpriteTreeDownloadTask2.fileName, this@SpriteTreeDownloadTask2.version, this@SpriteTreeDownloadTask2.zipUrl, this@SpriteTreeDownloadTask2.cacheDir)
            // The inner download gets the alternative directory and the manual-retry flag.
            downloadTask.downloadTask.file = this@SpriteTreeDownloadTask2.file
            downloadTask.downloadTask.manual = retry
            downloadTask.onFinishCallback = finishListener
            add(downloadTask)
        }

        private fun startDownload() {
            addDownloadTask()
        }

        // The download starts once the task handed out by the download manager has finished
        private fun obtainCachedTask(): Task2? {
            // Returns null when DownloadManager has nothing to hand out; doInit then starts the
            // download directly.
            val task = DownloadManager.pollCached() ?: return null
            task.onFinishCallback = object : Task2.OnFinishCallback {
                override fun onFinish(event: TaskEvent) {
                    startDownload()
                }
            }
            return task
        }

        override fun doFinish(event: TaskEvent) {
            super.doFinish(event)
            if (isSuccess) {
                // A successful finish implies the disk load was added; checkNotNull throws
                // otherwise.
                val loadTask = checkNotNull(diskLoadTask)
                val task = loadTask.target as SpriteTreeDiskLoadTask
                // The loaded helper is taken from the disk load task that the ThreadSwitchTask
                // wrapped.
                helper = task.helper
            }
            // Cleared on every finish, so a later LoadTask does not reuse a stale disk load.
            diskLoadTask = null
        }

        override fun doInit() {
            setName("LoadTask(), fileName=" + this@SpriteTreeDownloadTask2.fileName)
            val cachedTask = obtainCachedTask()
            if (cachedTask != null) {
                add(cachedTask)
            } else {
                addDownloadTask()
            }
        }

        override fun doStart() {
            Logger.log("SpriteTreeDownloadTask.doStart()")
            super.doStart()
            this@SpriteTreeDownloadTask2.ready.dispatch(null)
        }
    }

    companion object {
        /**
         * Shared by all instances and keyed by zip url; it is read and written only when
         * Flags.isBeta is set.
         */
        private val pendingTasks: HashMap<String, SpriteTreeDownloadTask2> = HashMap()
    }
}
