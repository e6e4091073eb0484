/*
 * Downloads a versioned zip archive and unpacks it into a folder named after the file and version.
 * The constructor builds the zip URL and wraps it in a FileDownloadClientTask whose master is the
 * inner SpriteTreeFileDownloadTask. That child is placed after any load still recorded in
 * LoadTaskQueue. The inner master treats a non-empty unpacked folder in the files directory, or in
 * the external fallback, as already available. Otherwise it downloads, unzips into targetDir,
 * deletes the archive and purges other versions. The doFilesReady hook runs only when the client
 * task succeeds.
 */
package app.download

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URISyntaxException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import rs.lib.mp.Logger
import lib.android.system.settings.LocationSettingsNavigator
import rs.lib.mp.AppContext
import rs.lib.mp.CrashReporter
import rs.lib.mp.ExceptionUtil
import rs.lib.mp.RsError
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.task.ParentTask

/**
 * Two step task.
 * Step 1. Download zip file.
 * Step 2. Check file existence and possibly unzip file.
 */
open class SpriteTreeLoadTask(private val fileName: String, private val versionIndex: Int, serverDirUrl: String, localDirPath: String) : ParentTask() {
    private val zipDownloadTask: FileDownloadClientTask

    /**
     * Read through the client's master, so it is usable only after the master's hasLocalFile has
     * assigned targetDir during start.
     */
    val targetDir: File
        get() {
            return (zipDownloadTask.masterTask as SpriteTreeFileDownloadTask).targetDir
        }

    init {
        val containerFile = File(AppContext.context.filesDir, localDirPath)
        val t = FileDownloadClientTask("$serverDirUrl/" + fileName + "_" + versionIndex + ".zip", containerFile
        ) { SpriteTreeFileDownloadTask() }
        // The fallback mirrors the same relative path under the external files directory.
        t.fallbackDir = File(LocationSettingsNavigator.getExternalFilesDir(AppContext.context), localDirPath)
        t.onFinishCallbackFun = {
            if (t.isSuccess) {
                doFilesReady()
            }
        }
        zipDownloadTask = t

        name = "ZipDownloadTask()"
        // When LoadTaskQueue still holds an earlier load, it is added as a child ahead of this
        // task's own download.
        val previousTask = LoadTaskQueue.previousTask
        if (previousTask != null) {
            add(previousTask, false, "successive")
        }
        add(zipDownloadTask)
    }

    override fun doStart() {
        // Registration with the queue happens before the children are started by the parent
        // implementation.
        LoadTaskQueue.register(this)
        super.doStart()
    }

    protected open fun doFilesReady() {}

    private inner class SpriteTreeFileDownloadTask : FileDownloadMasterTask() {
        lateinit var targetDir: File
        private var unzipStarted = false

        /**
         * Deletes every entry in dir whose name starts with fileName and whose number after
         * "fileName_" differs from versionIndex. With fileName "oak" and version 4, "oak_3" is
         * deleted and "oak_4" is kept, while "oak_4.zip" fails to parse and is skipped with a log
         * message.
         */
        private fun purgeOldVersions() {
            val fileList = dir.listFiles() ?: return
            for (file in fileList) {
                val name = file.name
                Logger.debug("file: " + file.name)
                val startIndex = name.indexOf(fileName)
                if (startIndex != 0) continue
                val versionIndexString = name.substring(fileName.length + 1)
                val versionIndexVal: Int
                try {
                    versionIndexVal = versionIndexString.toInt()
                } catch (e: NumberFormatException) {
                    Logger.severe("Unexpected versionIndex, name=$name, versionIndexString=$versionIndexString")
                    continue
                }

                if (versionIndex != versionIndexVal) {
                    Logger.debug("old version file detected, name=$name, purging...")
                    file.deleteRecursively()
                }
            }
        }

        /**
         * Logs the failure and removes the downloaded zip and any partly unpacked folder before
         * failing the task, so a retry starts from a clean state.
         */
        private fun reportError(kind: String, specs: String) {
            Logger.logWithTagDebug("SpriteTreeServerLoadTask.unzipFiles(), $kind", "zipUrl=$resultFile, $specs")
            unzipStarted = true
            try {
                val zipFile = resultFile
                checkNotNull(zipFile).delete()
                val unzippedFile = File(dir, "${fileName}_${versionIndex}")
                if (unzippedFile.exists()) {
                    unzippedFile.deleteRecursively()
                }
            } catch (e: URISyntaxException) {
                errorFinish(RsError("error", ErrorStrings.get("Landscape load error") + " 2"))
                e.printStackTrace()
            }

            errorFinish(RsError("error", ErrorStrings.get("Landscape load error")))
        }

        private fun finishLoad() {
            done()
        }

        private fun purgeAndFinish() {
            purgeOldVersions()
            finishLoad()
        }

        /**
         * Streams each archive entry through an 8 KB buffer into targetDir and counts the files
         * written. An entry that already exists on disk, or any read or write failure, aborts the
         * task through reportError.
         */
        private fun unzipFile(zipFile: File) {
            val zis: ZipInputStream
            try {
                zis = ZipInputStream(BufferedInputStream(FileInputStream(zipFile)))
            } catch (e: FileNotFoundException) {
                reportError("FileNotFoundException", "zipFile=$zipFile")
                return
            }

            var unzippedFileCount = 0
            try {
                var entry: ZipEntry?
                val buffer = ByteArray(8192)
                while (true) {
                    entry = zis.nextEntry
                    if (entry == null) break
                    val outFileName = entry.name
                    val outFile = File(targetDir, outFileName)
                    // Reject entries that would be written outside the target directory
                    if (!outFile.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) {
                        reportError("invalid entry name", "outFileName=$outFileName")
                        return
                    }
                    if (outFile.exists()) {
                        reportError("file already exists", "outFileName=$outFileName")
                        return
                    }
                    val outStream = FileOutputStream(outFile)
                    unzippedFileCount++
                    try {
                        var n: Int
                        while (zis.read(buffer).also { n = it } != -1) {
                            outStream.write(buffer, 0, n)
                        }
                    } finally {
                        outStream.close()
                    }
                }
            } catch (e: FileNotFoundException) {
                reportError("FileNotFoundException2", "zipFile=$zipFile")
                return
            } catch (e: IOException) {
                reportError("ioException", """
     e...
     ${ExceptionUtil.stackTraceOf(e)}
     """.trimIndent())
                return
            } finally {
                try {
                    zis.close()
                } catch (e: IOException) {
                    reportError("zis.close()", """
     e...
     ${ExceptionUtil.stackTraceOf(e)}
     """.trimIndent())
                }
            }
            // An archive with no entries counts as a failure.
            if (unzippedFileCount == 0) {
                reportError("No files found", "")
                return
            }
            // The folder must hold exactly the files just unpacked; any extra or missing file
            // makes the check throw.
            val fileList = checkNotNull(targetDir.listFiles())
            check(fileList.size == unzippedFileCount)
            // The zip is deleted only after a complete unpack; old versions are then purged before
            // the task finishes.
            zipFile.delete()
            purgeAndFinish()
        }

        /**
         * Replaces the zip lookup with a check for the unpacked folder, e.g. dir/oak_4. A
         * non-empty primary folder means the files are ready. An empty one is reported to
         * CrashReporter and the fallback is checked instead.
         */
        override fun hasLocalFile(): Boolean {
            val outDirName = "${fileName}_${versionIndex}"
            targetDir = File(dir, outDirName)
            var out = targetDir
            if (out.exists()) {
                val fileList = checkNotNull(out.listFiles())
                if (fileList.isNotEmpty()) return true
                CrashReporter.setStringKey("fileName", outDirName)
                CrashReporter.logException(IllegalStateException("empty dir"))
            }

            // With a fallbackDir the check moves to the fallback folder, and targetDir points
            // there only if that folder exists.
            fallbackDir?.let { out = File(it, outDirName) }
            val exists = out.exists()
            if (exists) targetDir = out
            return exists
        }

        /**
         * Runs after the zip was renamed into place: creates targetDir if needed and unzips into
         * it instead of finishing at once.
         */
        override fun finishTask() {
            val zipUrl = checkNotNull(resultFile)
            Logger.debug("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: $zipUrl")
            if (!targetDir.exists()) targetDir.mkdir()
            unzipFile(zipUrl)
        }

        /**
         * Resets the unzip flag set by reportError and downloads the archive again.
         */
        override fun doRetryDownload(isManual: Boolean) {
            if (unzipStarted) {
                unzipStarted = false
            }
            startDownload(isManual)
        }
    }
}
