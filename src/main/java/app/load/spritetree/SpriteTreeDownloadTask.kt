/*
 * Downloads a zip holding one sprite tree as a bin and a png, unpacks them as
 * "<fileName>_<version>.bin" and ".png" in the download directory, then deletes files of any other
 * version. The parent owns a single FileDownloadClientTask whose factory creates the inner
 * ServerLoadTask. That task answers whether both files already exist locally and unpacks the zip
 * once a download finishes. Any unpacking problem goes through fail, which removes the zip and
 * this version's outputs and finishes with an error. A later retry then starts from a clean
 * directory.
 */
package app.load.spritetree

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URISyntaxException
import java.util.zip.ZipInputStream
import rs.lib.mp.Logger
import app.download.FileDownloadClientTask
import app.download.FileDownloadMasterTask
import rs.lib.mp.RsError
import rs.lib.mp.ExceptionUtil
import rs.lib.mp.locale.ErrorStrings
import rs.lib.mp.task.ParentTask

class SpriteTreeDownloadTask (private val fileName: String, private val version: Int, url: String, localDir: File) : ParentTask() {

    /**
     * The lambda supplies the ServerLoadTask that carries out the local-file check and the
     * unpacking for this sprite tree.
     */
    val downloadTask = FileDownloadClientTask(url, localDir, { ServerLoadTask() })

    private inner class ServerLoadTask : FileDownloadMasterTask() {
        private var unzipping = false

        // For fileName "tree" and version 3 both "tree_3.bin" and "tree_3.png" must exist, first
        // checked in dir and then in fallbackDir; one file alone counts as missing.
        override fun hasLocalFile(): Boolean {
            val baseFileName = this@SpriteTreeDownloadTask.fileName + "_" + this@SpriteTreeDownloadTask.version
            val binFileName = baseFileName + ".bin"
            val pngFileName = baseFileName + ".png"
            var binFile = File(dir, binFileName)
            var pngFile = File(dir, pngFileName)
            if (binFile.exists() && pngFile.exists()) return true
            // Without a fallback directory the same dir files are checked again, so the result is
            // false.
            if (fallbackDir != null) {
                binFile = File(fallbackDir!!, binFileName)
                pngFile = File(fallbackDir!!, pngFileName)
            }
            return binFile.exists() && pngFile.exists()
        }

        // resultFile is the downloaded zip handed to unzip.
        override fun finishTask() {
            Logger.info("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: $resultFile")
            unzip(resultFile)
        }


        // Outputs are deleted so that hasLocalFile reports false afterwards and a half-written
        // pair is never taken as a finished download.
        private fun fail(reason: String, details: String) {
            Logger.severe("SpriteTreeServerLoadTask.unzipFiles(), $reason", "zipUrl=$resultFile, $details")
            unzipping = true
            try {
                checkNotNull(resultFile).delete()
                var file = File(dir, this@SpriteTreeDownloadTask.fileName + "_" + this@SpriteTreeDownloadTask.version + ".bin")
                if (file.exists()) {
                    file.delete()
                }
                file = File(dir, this@SpriteTreeDownloadTask.fileName + "_" + this@SpriteTreeDownloadTask.version + ".png")
                if (file.exists()) {
                    file.delete()
                }
            } catch (e: URISyntaxException) {
                errorFinish(RsError("error", ErrorStrings.get("Landscape load error") + " 2"))
                e.printStackTrace()
            }

            errorFinish(RsError("error", ErrorStrings.get("Landscape load error")))
        }

        private fun finish2() {
            done()
        }

        // Old versions are purged only after both new files are in place, and then the task is
        // marked done.
        private fun cleanupAndFinish() {
            deleteOldVersions()
            finish2()
        }

        // For version 3, "tree_2.png" yields "2.png", then "2", and is deleted, while "tree_3.bin"
        // is kept; matching names with no dot or a non-numeric version are logged and left alone.
        private fun deleteOldVersions() {
            val files = dir!!.listFiles() ?: return
            for (file in files) {
                val name = file.name
                Logger.info("file: " + file.name)
                if (name.indexOf(fileName, 0, false) != 0) continue
                val version = name.substring(fileName.length + 1)
                val dotIndex = version.lastIndexOf(".")
                if (dotIndex == -1) {
                    Logger.error("Dot missing, name=$name")
                    continue
                }
                val versionIndexString = version.substring(0, dotIndex)
                val versionIndex: Int
                try {
                    versionIndex = Integer.parseInt(versionIndexString)
                } catch (e: NumberFormatException) {
                    Logger.error("Unexpected versionIndex, name=$name, versionIndexString=$versionIndexString")
                    continue
                }

                if (this@SpriteTreeDownloadTask.version != versionIndex) {
                    Logger.info("old version file detected, name=$name, purging...")
                    file.delete()
                }
            }
        }

        /**
         * unzip PNG and BIN files from the zip file, then delete the zip file
         */
        private fun unzip(zipFile: File?) {
            // The same 8192-byte buffer is reused for every entry.
            if (zipFile == null) throw IllegalStateException("Required value was null.")
            val bufferSize = 8192
            val zis: ZipInputStream
            try {
                zis = ZipInputStream(BufferedInputStream(FileInputStream(zipFile)))
            } catch (e: FileNotFoundException) {
                fail("FileNotFoundException", "zipFile=$zipFile")
                return
            }

            val data = ByteArray(bufferSize)
            var hasPng = false
            var hasBin = false
            var numFiles = 0
            try {
                while (true) {
                    val entry = zis.nextEntry ?: break
                    val inFileName = entry.name
                    // Only the text after the last dot counts, and an entry name without a dot
                    // aborts the whole unzip.
                    var extIndex = inFileName.lastIndexOf(".")
                    if (extIndex == -1) {
                        fail("File extension not found", "inFileName=$inFileName")
                        return
                    }
                    extIndex++
                    val ext = inFileName.substring(extIndex)
                    // At most one png and one bin are accepted; a second of either fails.
                    if ("png" == ext) {
                        if (hasPng) {
                            fail("png already seen", "")
                            return
                        }
                        hasPng = true
                    }
                    if ("bin" == ext) {
                        if (hasBin) {
                            fail("bin already seen", "")
                            return
                        }
                        hasBin = true
                    }

                    // The entry's own name is dropped and only its extension is kept, so
                    // "sheet.png" becomes "tree_3.png"; entries with other extensions are written
                    // the same way and count toward the limit.
                    val outFileName = fileName + "_" + version + "." + ext
                    val outFile = File(dir, outFileName)
                    // A leftover output for this version is treated as an error rather than
                    // overwritten.
                    if (outFile.exists()) {
                        fail("file already exists", "outFileName=$outFileName")
                        return
                    }

                    Logger.info("inFileName=$inFileName, outFileName=$outFileName")

                    val fos = FileOutputStream(outFile)
                    numFiles++
                    if (numFiles > 2) {
                        fail("too many files", "outFileName=$outFileName")
                        return
                    }
                    try {
                        var n: Int

                        // read returns -1 at the end of the current entry, not of the whole zip,
                        // so each output gets exactly one entry's bytes.
                        while (zis.read(data).also { n = it } != -1) {
                            fos.write(data, 0, n)
                        }
                    } finally {
                        fos.close()
                    }
                }
            } catch (e: FileNotFoundException) {
                fail("FileNotFoundException2", "zipFile=" + zipFile)
                return
            } catch (e: IOException) {
                fail("ioException", ("\n" +
                        "     e...\n" +
                        "     " + ExceptionUtil.getStackTrace(e) + "\n" +
                        "     ").trimIndent())
                return
            } finally {
                // The stream is closed on every exit path, including the early returns above.
                try {
                    zis.close()
                } catch (e: IOException) {
                    fail("zis.close()", ("\n" +
                            "     e...\n" +
                            "     " + ExceptionUtil.getStackTrace(e) + "\n" +
                            "     ").trimIndent())
                }

            }
            // An empty zip fails.
            if (numFiles == 0) {
                fail("No files found", "")
                return
            }
            // A zip whose two entries are not one bin and one png gets past the count check but
            // throws here instead of going through fail.
            val binFile = File(dir, this@SpriteTreeDownloadTask.fileName + "_" + this@SpriteTreeDownloadTask.version + ".bin")
            if (!binFile.exists()) throw IllegalStateException("onFilesReady(), binFile missing, file=$binFile")
            val pngFile = File(dir, this@SpriteTreeDownloadTask.fileName + "_" + this@SpriteTreeDownloadTask.version + ".png")
            if (!pngFile.exists()) throw IllegalStateException("onFilesReady(), pngFile missing, file=$pngFile")
            // The zip is deleted here only on success; fail removes it on the error paths.
            zipFile.delete()

            cleanupAndFinish()
        }

        // Retrying clears the unzipping flag and starts a fresh download.
        override fun doRetryDownload(internetAvailable: Boolean) {
            if (unzipping) {
                unzipping = false
            }
            startDownload(internetAvailable)
        }
    }

    init {
        this.downloadTask.name = "SpriteTreeFileDownloadClientTask()"
        // The download task is the only child, so this parent finishes when it does.
        add(downloadTask)
    }

}
