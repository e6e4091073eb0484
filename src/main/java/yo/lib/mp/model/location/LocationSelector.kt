package yo.lib.mp.model.location

import app.host.server.api.client.ClientIdProvider
import rs.lib.mp.location.LocationOptions

/**
 * Where location and weather requests go: the host gives the options (the server url setting)
 * at start and after each change of it.
 */
class LocationSelector {
    var options: LocationOptions? = null
        set(value) {
            field = value
            ClientIdProvider.setServerUrl(value?.serverUrl)
        }
}
