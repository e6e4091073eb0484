package lib.android.io.storage

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Persistable Storage Access Framework grants of a tree or document URI. */
object StorageAccess {
    private const val FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    @JvmStatic
    fun takePermission(context: Context, uri: Uri) {
        context.contentResolver.takePersistableUriPermission(uri, FLAGS)
    }

    @JvmStatic
    fun releasePermission(context: Context, uri: Uri) {
        context.contentResolver.releasePersistableUriPermission(uri, FLAGS)
    }

    /** A persisted grant for [uri] with read and write access exists. */
    @JvmStatic
    fun hasPermission(context: Context, uri: Uri): Boolean =
        context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission && it.isWritePermission }
}
