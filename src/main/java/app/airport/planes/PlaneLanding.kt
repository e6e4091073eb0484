package app.airport.planes

/**
 * A landing: the plane comes in [PlaneScript.amplitude] above the runway, touches down halfway
 * along its path and rolls out on the runway for the rest of it.
 */
class PlaneLanding(part: PlanePart) : PlaneScript(part) {
    override fun computeY(progress: Float): Float {
        if (progress >= TOUCHDOWN) return baseY
        val height = 1f - progress / TOUCHDOWN
        return baseY - amplitude * height * height
    }

    companion object {
        private const val TOUCHDOWN = 0.5f
    }
}
