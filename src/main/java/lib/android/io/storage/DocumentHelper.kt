package lib.android.io.storage

import androidx.documentfile.provider.DocumentFile

/** DocumentFile folder helpers. */
object DocumentHelper {
    /** The sub-folder [name] of [parent], created when missing; null if it can't be made. */
    @JvmStatic
    fun getOrCreateDir(parent: DocumentFile?, name: String): DocumentFile? {
        if (parent == null) return null
        val existing = parent.findFile(name)
        if (existing != null && existing.isDirectory) return existing
        return parent.createDirectory(name)
    }
}
