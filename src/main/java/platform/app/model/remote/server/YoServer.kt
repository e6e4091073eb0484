package platform.app.model.remote.server

import app.host.server.api.client.ClientIdProvider

/**
 * The app server's script endpoint for requests named by a "request" parameter (e.g.
 * "station_list"), with the client id and the further client parameters sent along.
 */
object YoServer {
    /**
     * "<server>/api/server"; callers append "?request=..." and their parameters.
     */
    val serverScriptUrl: String
        get() = ClientIdProvider.getServerUrl().trimEnd('/') + "/api/server"

    val clientId: String?
        get() = ClientIdProvider.getClientId()

    /**
     * The client parameters of [ClientIdProvider.params]; a null value is sent as a bare key.
     */
    val params = Params()

    class Params {
        val keys: Set<String>
            get() = ClientIdProvider.params.keys

        fun getItem(key: String): String? = ClientIdProvider.params[key]
    }
}
