package yo.lib.gl.town.creature

import actor.ActorScript

/**
 * Script that drives one creature.
 */
open class CreatureScript(@JvmField val creature: Creature) : ActorScript(creature)
