package rs.lib.mp.file

import rs.lib.mp.AppContext

/**
 * The app's private storage: [getRootPath] is the app's files directory.
 */
class AppStorage private constructor() {
    fun getRootPath(): String {
        val context = AppContext.context ?: throw IllegalStateException("AppContext.context is not set")
        return context.filesDir.absolutePath
    }

    companion object {
        @JvmField
        val instance = AppStorage()
    }
}
