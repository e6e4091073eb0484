package lib.android.io.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

/** Persistable Storage Access Framework grants of a tree or document URI. */
object StorageAccess {
    private const val FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    @JvmStatic
    fun takePermission(context: Context, uri: Uri) {
        context.contentResolver.takePersistableUriPermission(uri, FLAGS)
    }

    @JvmStatic
    fun releasePermission(context: Context, uri: Uri) {
        context.contentResolver.releasePersistableUriPermission(treeOf(uri), FLAGS)
    }

    /** A persisted grant with read and write access exists for the tree that [uri] (a folder document of it) is in. */
    @JvmStatic
    fun hasPermission(context: Context, uri: Uri): Boolean =
        context.contentResolver.persistedUriPermissions.any { it.uri == treeOf(uri) && it.isReadPermission && it.isWritePermission }

    /** Grants are held by the tree the user picked, not by the folder documents under it. */
    private fun treeOf(uri: Uri): Uri =
        DocumentsContract.buildTreeDocumentUri(uri.authority, DocumentsContract.getTreeDocumentId(uri))
}
