/*
 * Sets up a woman: the Man behaviour with a WomanBody built from her armature factory.
 */
package yo.lib.gl.town.man

import dragonBones.ArmatureFactory
import yo.lib.gl.town.creature.CreatureContext

/**
 * A woman of the street.
 */
class Woman(context: CreatureContext, armatureFactory: ArmatureFactory) : Man(context, armatureFactory) {
    init {
        body = WomanBody(this, armatureFactory)
    }
}
