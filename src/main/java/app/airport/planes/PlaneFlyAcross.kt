package app.airport.planes

import kotlin.math.PI
import kotlin.math.sin

/**
 * A plane flying across the view: its height drifts by the actor's vy (units per second) and
 * rises and falls by [PlaneScript.amplitude] once over the path.
 */
class PlaneFlyAcross(part: PlanePart) : PlaneScript(part) {
    override fun computeY(progress: Float): Float {
        val vy = part.getActor().vy
        return baseY + vy * elapsed - amplitude * sin(progress * PI).toFloat()
    }
}
