package yo.lib.mp.model.location.store

import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.LocationManager

/**
 * The location the app shows, as the host keeps it for its life: [location] is set by the app
 * once its location exists. [refresh] reloads the weather from the server, [reset] goes back home.
 */
class LocationStore {
    var location: Location2? = null

    /**
     * A weather download for the location is running.
     */
    fun isLoading(): Boolean {
        val weather = location?.weather ?: return false
        return weather.current.isRunning || weather.forecast.isRunning
    }

    fun refresh() {
        location?.weather?.load(true, true)
    }

    fun reset() {
        location?.select(LocationManager.HOME)
    }
}
