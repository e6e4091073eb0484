package rs.lib.mp.http

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The app's one OkHttp client, made on first use with the [HttpTimeouts]; calls share its
 * connection pool.
 */
object HttpClientProvider {
    private val sharedClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(HttpTimeouts.connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(HttpTimeouts.readTimeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(HttpTimeouts.writeTimeoutMs, TimeUnit.MILLISECONDS)
            .build()
    }

    @JvmStatic
    fun getClient(): OkHttpClient = sharedClient

    @JvmStatic
    fun get(): OkHttpClient = sharedClient
}
