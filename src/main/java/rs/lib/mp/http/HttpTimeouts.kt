package rs.lib.mp.http

/**
 * Timeouts of the app's HTTP client, ms.
 */
object HttpTimeouts {
    @JvmField
    var connectTimeoutMs = 15000L

    @JvmField
    var readTimeoutMs = 30000L

    @JvmField
    var writeTimeoutMs = 30000L
}
