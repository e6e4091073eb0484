package yo.lib.gl.town.creature

/**
 * Lets a dropped creature float down under an open parachute until it is back at targetY, then
 * folds the parachute.
 */
class CreatureParachuteScript(creature: Creature, private val targetY: Float) : CreatureScript(creature) {

    override fun doStart() {
        super.doStart()
        creature.isParachuteOpen = true
    }

    override fun doTick(time: Long) {
        // Sinks FALL_SPEED vector units a second, so the fall looks alike at every scale.
        val step = FALL_SPEED * creature.landscapeVectorScale * time / 1000f
        val y = creature.worldY - step
        if (y <= targetY) {
            creature.worldY = targetY
            finish()
            return
        }
        creature.worldY = y
    }

    override fun doFinish() {
        creature.isParachuteOpen = false
        super.doFinish()
    }

    companion object {
        private const val FALL_SPEED = 40f
    }
}
