package rs.lib.mp.url

import java.net.URLEncoder

/**
 * Encodes URL query values as UTF-8 (application/x-www-form-urlencoded).
 */
object UrlEncoder {
    @JvmStatic
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
