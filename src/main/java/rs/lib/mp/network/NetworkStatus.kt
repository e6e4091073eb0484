package rs.lib.mp.network

/**
 * Offline check for code that only needs a yes or no.
 */
object NetworkStatus {
    @JvmStatic
    fun isOffline(): Boolean = NetworkMonitor.isOffline()
}
