package rs.lib.mp.http

import okhttp3.OkHttpClient

/**
 * The HTTP client the host builds at start (with its interceptors and timeouts).
 */
object Http {
    @JvmField
    var client: OkHttpClient? = null
}
