package app.host.server.api.client

import java.net.URLEncoder

/**
 * The app server the client talks to and the client's identity in its requests. Every request is a
 * GET of [serverScriptUrl] with "request=<kind>" (location_info, weather, station_list, ...), the
 * client id ("cid") and the protocol version ("v").
 */
class ClientIdProvider {
    companion object {
        const val DEFAULT_SERVER_URL = "http://android1.appserver.example"

        /**
         * Server base url; the host sets it from ServerUrlPrefs at start.
         */
        @JvmField
        var serverUrl: String = DEFAULT_SERVER_URL

        /**
         * Protocol version sent as "v".
         */
        @JvmField
        var version = 2

        private var clientIdValue: String? = null

        @JvmStatic
        fun getServerUrl(): String = serverUrl

        @JvmStatic
        fun setServerUrl(url: String?) {
            serverUrl = url ?: DEFAULT_SERVER_URL
        }

        val serverScriptUrl: String
            @JvmStatic get() = serverUrl.trimEnd('/') + "/"

        @JvmStatic
        fun getClientId(): String? = clientIdValue

        @JvmStatic
        fun setClientId(value: String?) {
            clientIdValue = value
        }

        /**
         * Starts a location info request url; callers append "&name=value" parameters.
         */
        @JvmStatic
        fun createUrlBuilder(): StringBuilder = createUrlBuilder("location_info")

        @JvmStatic
        fun createUrlBuilder(request: String): StringBuilder {
            val sb = StringBuilder(serverScriptUrl)
            sb.append("?request=").append(request)
            return sb
        }

        /**
         * The client part closing every request url: "&cid=<id>&v=<version>".
         */
        @JvmStatic
        fun clientSuffix(): String {
            val sb = StringBuilder()
            val id = clientIdValue
            if (id != null) {
                sb.append("&cid=").append(encode(id))
            }
            sb.append("&v=").append(version)
            return sb.toString()
        }

        @JvmStatic
        fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
    }
}
