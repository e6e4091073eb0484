/*
 * A dog body that tints the "fur" layer of every bone with color whenever an armature is built. A
 * new colour therefore shows only on armatures built after it is set.
 */
package yo.lib.gl.town.dog

import dragonBones.Armature
import dragonBones.ArmatureFactory
import rs.lib.mp.strings.RandomUtil
import yo.lib.gl.town.creature.ArmatureBody

/**
 * Body of a dog: the fur ("fur" layer of every bone) is tinted its colour.
 */
class DogBody(private val dog: Dog, armatureFactory: ArmatureFactory) : ArmatureBody(dog, armatureFactory) {
    @JvmField
    var color = 0xb08050

    fun randomise() {
        color = RandomUtil.pick(COLORS)
        // Without this rebuild, the armatures already built would keep their old fur colour.
        rebuildArmatures()
    }

    override fun buildArmature(name: String): Armature {
        val armature = armatureFactory.buildArmature(name)
        for (bone in armature.bones) {
            bone.addWithLight("fur", color)
        }
        return armature
    }

    companion object {
        private val COLORS = intArrayOf(0x000000, 0xb08050, 0x8a5a30, 0xf0e8d8, 0x606060, 0xd0a060)
    }
}
