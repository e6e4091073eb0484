package app.host.server.api.client

import java.net.URLEncoder
import yo.lib.model.server.LocationServer

/**
 * The app server the client talks to and the client's identity in its requests. Requests are GETs
 * of "<server>/api/<request>" (location_info, weather, ...) with the protocol version ("v") and the
 * client id ("cid"). The server is the app's server URL setting (LocationServer) unless
 * [serverUrl] is set.
 */
class ClientIdProvider {
    companion object {
        /**
         * Server base url overriding the setting, or null.
         */
        @JvmField
        var serverUrl: String? = null

        /**
         * Protocol version sent as "v".
         */
        @JvmField
        var version = 2

        private var clientIdValue: String? = null

        /**
         * Further client parameters (name to value) sent with reports; none unless set.
         */
        @JvmField
        val params = LinkedHashMap<String, String?>()

        @JvmStatic
        fun getServerUrl(): String = serverUrl ?: LocationServer.getServerUrl()

        @JvmStatic
        fun setServerUrl(url: String?) {
            serverUrl = url
        }

        @JvmStatic
        fun getClientId(): String? = clientIdValue ?: LocationServer.getClientId()

        @JvmStatic
        fun setClientId(value: String?) {
            clientIdValue = value
        }

        /**
         * Starts a location info request url; callers append "&name=value" parameters.
         */
        @JvmStatic
        fun createUrlBuilder(): StringBuilder = createUrlBuilder("location_info")

        /**
         * "<server>/api/<request>?v=<version>"; callers append "&name=value" parameters.
         */
        @JvmStatic
        fun createUrlBuilder(request: String): StringBuilder {
            val sb = StringBuilder(getServerUrl().trimEnd('/'))
            sb.append("/api/").append(request).append("?v=").append(version)
            return sb
        }

        /**
         * The client part closing every request url: "&cid=<id>", empty without a client id.
         */
        @JvmStatic
        fun clientSuffix(): String {
            val id = getClientId() ?: return ""
            return "&cid=" + encode(id)
        }

        @JvmStatic
        fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
    }
}
