package yo.lib.mp.model.location.store

import yo.lib.mp.model.location.Location2
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The location the app shows, as the host keeps it for its life: [location] is set by the app
 * once its location exists. [refresh] brings the moment back to now and reloads the weather from
 * the server, [reset] goes back home.
 */
class LocationStore {
    var location: Location2? = null

    /**
     * The moment model the store belongs to (set by the model); [refresh] brings its moment back to now.
     */
    var momentModel: MomentModel? = null

    /**
     * A weather download for the location is running.
     */
    fun isLoading(): Boolean {
        val weather = location?.weather ?: return false
        return weather.current.isRunning || weather.forecast.isRunning
    }

    fun refresh() {
        momentModel?.momentController?.reset()
        location?.weather?.load(true, true)
    }

    fun reset() {
        location?.select(LocationManager.HOME)
    }
}
