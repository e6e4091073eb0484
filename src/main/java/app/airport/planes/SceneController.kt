package app.airport.planes

import app.landscape.LandscapePart

/**
 * The airport's animated scene: a part without its own sprite that holds the [PlaneTraffic].
 */
class SceneController : LandscapePart() {
    val planeTraffic = PlaneTraffic("planes", "lanterns_mc")

    init {
        add(planeTraffic)
    }
}
