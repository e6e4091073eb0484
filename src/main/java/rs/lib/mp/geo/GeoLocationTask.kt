package rs.lib.mp.geo

import rs.lib.mp.location.LocationTask

/**
 * A one-off query of a geo-location source (e.g. its last known fix): [finishWith] takes the
 * result, then the task is finished with done() or errorFinish().
 */
abstract class GeoLocationTask : LocationTask() {
    var location: GeoLocation? = null
        private set

    fun finishWith(value: GeoLocation?) {
        location = value
    }
}
