package lib.android.system.util

import androidx.documentfile.provider.DocumentFile

/** DocumentFile lookups. */
object DocumentFileUtils {
    @JvmStatic
    fun findFile(dir: DocumentFile?, name: String): DocumentFile? = dir?.findFile(name)

    /** The sub-folder [name] of [dir], or null when there is none. */
    @JvmStatic
    fun findDirectory(dir: DocumentFile?, name: String): DocumentFile? {
        val file = dir?.findFile(name) ?: return null
        return if (file.isDirectory) file else null
    }

    /** Files of [dir] whose name ends with ".[extension]" (any case); empty for a null dir. */
    @JvmStatic
    fun listFilesWithExtension(dir: DocumentFile?, extension: String): List<DocumentFile> {
        if (dir == null) return emptyList()
        val suffix = ".$extension"
        return dir.listFiles().filter { it.isFile && it.name?.endsWith(suffix, ignoreCase = true) == true }
    }
}
