package yo.lib.gl.town.man

import dragonBones.ArmatureFactory
import yo.lib.gl.town.creature.CreatureContext

/**
 * A man of the street: an ordinary passer-by, or one of the special roles.
 */
class Gentleman(context: CreatureContext, armatureFactory: ArmatureFactory) : Man(context, armatureFactory) {
    init {
        body = GentlemanBody(this, armatureFactory)
    }

    companion object {
        const val BEAR = 1
        const val BIKER = 2
        const val BUBBA = 3
        const val CAPITALIST = 4
        const val CLAUS = 5
        const val MOROZ = 6
        const val SOLDIER = 7
        const val SUMMER_COSTUME = 8
        const val TRAIN_ENGINEER = 9
    }
}
