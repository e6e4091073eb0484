/*
 * A creature given a CatBody at construction and draggable sideways; each tick runs the creature's
 * own tick first, then advances the body's animation.
 */
package yo.lib.gl.town.cat

import dragonBones.ArmatureFactory
import yo.lib.gl.town.creature.Creature
import yo.lib.gl.town.creature.CreatureContext

/**
 * A street cat.
 */
class Cat(context: CreatureContext, armatureFactory: ArmatureFactory) : Creature(context) {
    init {
        body = CatBody(this, armatureFactory)
        canDragHorizontally = true
    }

    fun getCatBody(): CatBody = body as CatBody

    fun randomise() {
        getCatBody().randomise()
    }

    override fun tick(time: Long) {
        super.tick(time)
        body.tick(time)
    }
}
