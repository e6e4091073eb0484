/*
 * Builds a creature for a type name. Cats and dogs are made here from their own skeletons, scaled
 * against the street life's vector scale. Every other type goes to ClassicManFactory, which names
 * and scales the person itself.
 */
package yo.lib.gl.town.man

import yo.lib.gl.town.cat.Cat
import yo.lib.gl.town.creature.Creature
import yo.lib.gl.town.creature.CreatureContext
import yo.lib.gl.town.dog.Dog

/**
 * Makes the creatures of the classic town by type: people ("gentleman", "man", "boy", "woman"),
 * "cat" and "dog", from the town's skeletons.
 */
object ClassicCreatureFactory {
    const val CAT_SKELETON = "cat"
    const val DOG_SKELETON = "dog"

    @JvmStatic
    fun create(context: CreatureContext, type: String): Creature {
        val collection = checkNotNull(context.streetLife.armatureFactoryCollection) { "armatures not loaded" }
        val scale = context.streetLife.vectorScale
        val creature: Creature = when (type) {
            "cat" -> Cat(context, collection.getArmatureFactory(CAT_SKELETON)).also { it.vectorScale = 0.5f * scale }
            "dog" -> Dog(context, collection.getArmatureFactory(DOG_SKELETON)).also { it.vectorScale = 0.35f * scale }
            else -> return ClassicManFactory(context).createMan(type)
        }
        // Only cats and dogs reach this line. A counter value of 7 names a dog "dog_7", and the
        // shared counter moves on for the next creature.
        creature.name = type + "_" + Creature.ourNameCounter++
        creature.identityScale = creature.vectorScale
        return creature
    }
}
