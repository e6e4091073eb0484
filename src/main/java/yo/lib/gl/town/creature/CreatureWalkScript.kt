package yo.lib.gl.town.creature

/**
 * Walks a creature along x to targetX at speed (vector units per ms at scale 1), playing its
 * animation ("walk" on the Profile armature unless told otherwise; a null armature name keeps the
 * shown one); with disposeAtEnd it leaves the scene there.
 */
class CreatureWalkScript(creature: Creature, private val targetX: Float, private val walkSpeed: Float) : CreatureScript(creature) {
    @JvmField
    var disposeAtEnd = true

    @JvmField
    var animationName = "walk"

    @JvmField
    var armatureName: String? = "Profile"

    override fun doStart() {
        super.doStart()
        creature.direction = if (targetX < creature.worldX) 1 else 2
        creature.body.setAnimationName(animationName)
        armatureName?.let { creature.body.selectArmature(it) }
        creature.body.setPlay(isPlay)
        creature.body.startAnimation()
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        creature.body.setPlay(play)
    }

    override fun doTick(time: Long) {
        val step = walkSpeed * creature.landscapeVectorScale * time
        val dx = targetX - creature.worldX
        if (Math.abs(dx) <= step) {
            creature.worldX = targetX
            finish()
            return
        }
        creature.worldX = creature.worldX + if (dx < 0) -step else step
    }

    override fun doFinish() {
        super.doFinish()
        if (!isCancelled && disposeAtEnd && !creature.isDisposed()) creature.dispose()
    }
}
