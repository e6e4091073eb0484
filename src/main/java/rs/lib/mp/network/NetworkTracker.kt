package rs.lib.mp.network

import rs.lib.mp.Logger

/**
 * Records where network loads are made from.
 */
object NetworkTracker {
    /**
     * A load of [url] is being set up by [name]; [constructionStack] is where its task was made.
     */
    @JvmStatic
    fun onLoadConstructionStart(url: String?, constructionStack: Exception?, name: String?, isManual: Boolean) {
        if (Logger.debugEnabled && constructionStack != null) {
            Logger.logDebug("NetworkTracker", "load $url, name=$name, manual=$isManual\n" + Logger.stackTraceOf(constructionStack))
        }
        RequestMonitor.getInstance().onRequest(url, name, isManual)
    }
}
