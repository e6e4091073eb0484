/*
 * A creature given a DogBody at construction and draggable sideways; each tick runs the creature's
 * own tick, then advances the body's animation.
 */
package yo.lib.gl.town.dog

import dragonBones.ArmatureFactory
import yo.lib.gl.town.creature.Creature
import yo.lib.gl.town.creature.CreatureContext

/**
 * A dog, walked on the street by its owner.
 */
class Dog(context: CreatureContext, armatureFactory: ArmatureFactory) : Creature(context) {
    init {
        body = DogBody(this, armatureFactory)
        canDragHorizontally = true
    }

    fun getDogBody(): DogBody = body as DogBody

    fun randomise() {
        getDogBody().randomise()
    }

    override fun tick(time: Long) {
        super.tick(time)
        body.tick(time)
    }
}
