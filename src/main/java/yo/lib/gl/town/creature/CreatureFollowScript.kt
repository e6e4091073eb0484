package yo.lib.gl.town.creature

import actor.Actor

/**
 * Keeps a creature beside a leader (a dog beside its walker): offset units ahead in the leader's
 * direction, at the leader's depth, walking while the leader moves; it leaves with the leader.
 */
class CreatureFollowScript(creature: Creature, private val leader: Actor, private val offset: Float) : CreatureScript(creature) {
    private var lastX = Float.NaN

    override fun doStart() {
        super.doStart()
        creature.body.setAnimationName("walk")
        creature.body.selectArmature("Profile")
        creature.body.setPlay(isPlay)
        creature.body.startAnimation()
        follow()
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        creature.body.setPlay(play)
    }

    override fun doTick(time: Long) {
        if (leader.isDisposed()) {
            finish()
            creature.dispose()
            return
        }
        follow()
    }

    private fun follow() {
        val x = leader.worldX + leader.getDirectionSign() * offset
        creature.body.setPlay(isPlay && x != lastX)
        lastX = x
        creature.direction = leader.direction
        creature.worldZ = leader.worldZ
        creature.worldX = x
    }
}
