package rs.lib.mp.file

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import rs.lib.mp.Logger
import rs.lib.mp.MainThreadTask
import rs.lib.mp.RsError
import rs.lib.mp.locale.ErrorStrings

/**
 * Saves text to a file on a separate thread.
 *
 * The content is written to `path`.newFile first. An existing file on the given path is moved to
 * `path`.oldFile, the new file is renamed to `path` and the old file is deleted afterwards.
 * If the new file can't be renamed, the old file is restored.
 *
 * @param path a full file path
 * @param text content to save
 */
class TextFileSaver(path: String, text: String) : TextTask(path, text) {
    private val executor = IOExecutor.getInstance().executor
    private fun onSaveFinish(error: RsError?) {
        // A result arriving after the task has already finished is dropped, so completion is
        // reported at most once.
        if (isFinished) return
        if (error != null) {
            errorFinish(error)
            return
        }
        done()
    }

    private fun saveFinish(error: RsError?) {
        // The result is handed to the main thread, so done() and errorFinish() never run on the
        // executor thread.
        threadController.runOnMainThread(object : MainThreadTask {
            override fun run() {
                onSaveFinish(error)
            }
        })
    }

    override fun doStart() {
        val task = SaveTask(path, text)
        // run in separate thread
        executor.execute(task)
    }

    private inner class SaveTask(private val path: String, private val text: String) : Runnable {
        override fun run() {
            try {
                var newFile = File("$path.newFile")
                // A leftover newFile from an earlier interrupted save is discarded first. The
                // delete result is not checked.
                if (newFile.exists()) newFile.delete()
                var stream = FileOutputStream(newFile)
                try {
                    stream.write(text.toByteArray(Charsets.UTF_8))
                    stream.flush()
                    // Closing inside the try lets a failed flush or close surface as an
                    // IOException. The second close in finally only releases the stream when write
                    // throws, and its errors are swallowed.
                    stream.close()
                } finally {
                    closeQuietly(stream)
                }
                var file = File(path)
                var oldFile: File? = null
                if (file.exists()) {
                    // rename old file
                    oldFile = File("$path.oldFile")
                    // The previous backup must go first, because renameTo can fail when the target
                    // already exists.
                    if (oldFile.exists()) {
                        if (oldFile.delete()) {
                            // then file removed, continue
                        } else {
                            val error = RsError("error", "Problem removing old backup file ${oldFile.absolutePath}")
                            saveFinish(error)
                            return
                        }
                    }
                    // rename
                    if (file.renameTo(oldFile)) {
                        // continue
                    } else {
                        val error = RsError("error", "Problem creating backup file ${oldFile.absolutePath}")
                        saveFinish(error)
                        return
                    }
                }
                // The original file has been moved to oldFile by now, so path is free for the
                // rename.
                if (newFile.renameTo(File(path))) {
                    // all good, remove temporal old file
                    oldFile?.delete()
                    saveFinish(null)
                } else {
                    // restore
                    if (oldFile != null) {
                        if (oldFile.renameTo(File(path))) {
                            // continue
                        } else {
                            // This is not an IOException, so it escapes the catch below and no
                            // result is posted.
                            throw RuntimeException("Problem restoring from old file ${oldFile.absolutePath}")
                        }
                    }
                    val error = RsError("error", "Problem renaming new file ${newFile.absolutePath}")
                    saveFinish(error)
                }
            } catch (e: IOException) {
                // Reached when opening, writing or closing newFile fails. The existing file is
                // untouched at that point.
                val error = RsError("error", ErrorStrings.getString("Error"), e.message)
                Logger.logSevere("Failed saving dom, path: $path, e...\n$e")
                saveFinish(error)
            }
        }
    }

    private fun closeQuietly(stream: FileOutputStream) {
        try {
            stream.close()
        } catch (dismiss: IOException) {
        }
    }
}
