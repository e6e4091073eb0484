/*
 * Decides whether a content Uri points to a landscape file (a ".yla" name or the
 * "application/yowindow" MIME type) or to an image (a jpeg/jpg/png name or an image MIME type). It
 * returns a FileInfo for such a Uri, or null when the Uri is not recognised. getFileInfo is the
 * entry point, and its non-null result always comes from queryFileInfo. SecurityException and
 * IllegalStateException turn into null, while IllegalArgumentException gives null only on Android
 * Q and above.
 */
package yo.host.ui.landscape.cover

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import java.util.Locale
import rs.lib.mp.Logger
import lib.android.util.cursor.CursorUtils
import rs.lib.mp.file.FileUtils

object FileInfoReader {
    /**
     * Reads the first row of the provider query. The name check runs first, then a yowindow or
     * image MIME type overrides an unsupported name. For example, "a.txt" with "image/png" becomes
     * an image. A null cursor, an empty cursor or an empty name leaves `supported` true, which
     * yields a FileInfo with both flags false.
     */
    private fun queryFileInfo(context: Context, uri: Uri): FileInfo? {
        val cursor: Cursor? = context.contentResolver.query(
            uri,
            null,
            null,
            null,
            null
        )

        val info = FileInfo()
        var ext: String? = null
        var mimeType: String? = null
        var supported = true
        if (cursor != null && cursor.moveToFirst()) {
            val name: String? = CursorUtils.getString(cursor, OpenableColumns.DISPLAY_NAME)
            // `ext` holds the whole display name, which later becomes displayName.
            ext = name
            mimeType = CursorUtils.getString(cursor, "mime_type")

            if (name != null && name.isNotEmpty()) {
                // Lowercased so that, for example, "PHOTO.JPG" matches ".jpg".
                val lowerCase: String = name.lowercase(Locale.getDefault())
                when {
                    lowerCase.endsWith(".yla") -> {
                        info.isLandscapeFile = true
                    }
                    lowerCase.endsWith(".jpeg") || lowerCase.endsWith(".jpg") || lowerCase.endsWith(
                        ".png"
                    ) -> {
                        info.isImage = true
                    }
                    else -> supported = false
                }
            }
            if ("application/yowindow" == mimeType) {
                info.isLandscapeFile = true
                supported = true
            }
            if (FileUtils.isImageMimeType(mimeType)) {
                info.isImage = true
                supported = true
            }
        }
        cursor?.close()
        if (!supported) return null
        info.displayName = ext ?: ""
        info.mimeType = mimeType
        return info
    }

    /**
     * Decides by the name suffix alone. The MIME type is stored but never checked. A missing file,
     * a null name or any other suffix gives null.
     */
    private fun queryDocumentFileInfo(context: Context, uri: Uri): FileInfo? {
        val file = DocumentFile.fromSingleUri(context, uri)
        if (file?.exists() != true) return null
        val info = FileInfo()
        // The elvis return exits the whole function with null when the name is null.
        info.displayName = file.name ?: return null
        info.mimeType = file.type
        val lowerCase: String = info.displayName.lowercase(Locale.getDefault())
        when {
            lowerCase.endsWith(".yla") -> {
                info.isLandscapeFile = true
            }
            lowerCase.endsWith(".jpeg") || lowerCase.endsWith(".jpg") || lowerCase.endsWith(
                ".png"
            ) -> {
                info.isImage = true
            }
            else -> return null
        }
        return info
    }

    fun getFileInfo(context: Context, uri: Uri): FileInfo? {
        try {
            if (DocumentFile.isDocumentUri(context, uri)) queryDocumentFileInfo(context, uri)
            return queryFileInfo(context, uri)
        } catch (e: SecurityException) {
            e.printStackTrace()
            Logger.logError("getInfoSafe", "getInfoSafe: error opening $uri")
            Logger.logError("getInfoSafe", "getInfoSafe: error $e")
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            // On Q and above this becomes null; on older versions the exception propagates to the
            // caller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return null
            }
            throw e
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        // Reached after a SecurityException or an IllegalStateException.
        return null
    }

    class FileInfo {
        var isLandscapeFile = false
        var isImage = false

        /**
         * Available only if file is supported (isLandscapeFile or isImage)
         */
        @JvmField
        var displayName = ""

        /**
         * Available only if file is supported (isLandscapeFile or isImage)
         */
        var mimeType: String? = null
    }
}
