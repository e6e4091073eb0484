package lib.android.platform.services

import android.content.Intent

/** Storage Access Framework intents. */
object StorageIntents {
    /** Lets the user pick a folder the app may keep reading and writing. */
    @JvmStatic
    fun createAccessIntent(): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        return intent
    }
}
