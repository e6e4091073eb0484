package lib.android.ui.util

import android.content.Context
import android.net.Uri
import java.io.File

/** Storage access checks. */
object StorageUtil {
    /** The uri (a file: path or a content: uri) can be opened for reading. */
    @JvmStatic
    fun canRead(context: Context, uri: Uri): Boolean {
        if (uri.scheme == null || uri.scheme == "file") {
            val path = uri.path ?: return false
            return File(path).canRead()
        }
        return try {
            context.contentResolver.openInputStream(uri)?.use { true } ?: false
        } catch (e: Exception) {
            false
        }
    }
}
