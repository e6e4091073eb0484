/*
 * Disposes the plane part carried by a finished screen-slide animation's actor.
 */
package app.airport.planes

import actor.ScreenSlideAnimation
import rs.lib.mp.script.Script

class PlaneDisposer : Script.OnFinishListener {
    override fun onEvent(script: Script) {
        val actor = (script as ScreenSlideAnimation).actor
        (actor.data as PlanePart).dispose()
    }
}
