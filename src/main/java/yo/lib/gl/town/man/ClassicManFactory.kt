package yo.lib.gl.town.man

import yo.lib.gl.town.creature.Creature
import yo.lib.gl.town.creature.CreatureContext

/**
 * Makes the people of the classic town from the town's skeletons: gentlemen and boys from the
 * "man" skeleton, women from the "woman" skeleton.
 */
class ClassicManFactory(@JvmField val context: CreatureContext) {

    /**
     * Makes a person of the given type ("gentleman", "man", "boy", "woman"), not yet randomised
     * and not yet on stage.
     */
    fun createMan(type: String): Man {
        val streetLife = context.streetLife
        val collection = checkNotNull(streetLife.armatureFactoryCollection) { "armatures not loaded" }
        val landscapeScale = streetLife.vectorScale
        val man: Man
        when (type) {
            "gentleman", "man" -> {
                man = Gentleman(context, collection.getArmatureFactory(MAN_SKELETON))
                man.vectorScale = MAN_SCALE * landscapeScale
            }
            "boy" -> {
                man = Gentleman(context, collection.getArmatureFactory(MAN_SKELETON))
                man.vectorScale = BOY_SCALE * landscapeScale
                man.canBeBig = false
            }
            "woman" -> {
                man = Woman(context, collection.getArmatureFactory(WOMAN_SKELETON))
                man.vectorScale = MAN_SCALE * landscapeScale
            }
            else -> throw IllegalArgumentException("Unexpected type, type=$type")
        }
        man.name = type + "_" + Creature.ourNameCounter++
        man.identityScale = man.vectorScale
        return man
    }

    /**
     * A random passer-by: a woman or a gentleman in equal shares, sometimes a boy.
     */
    fun createRandomMan(): Man {
        val r = Math.random()
        val type = when {
            r < 0.45 -> "woman"
            r < 0.9 -> "gentleman"
            else -> "boy"
        }
        return createMan(type)
    }

    companion object {
        const val MAN_SKELETON = "man"
        const val WOMAN_SKELETON = "woman"
        private const val MAN_SCALE = 0.5f
        private const val BOY_SCALE = 0.38f
    }
}
