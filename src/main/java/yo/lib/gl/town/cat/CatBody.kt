/*
 * A cat body whose fur style names a display layer added to every bone whenever an armature is
 * built. Changing the style drops the built armatures, so the new coat shows at once.
 */
package yo.lib.gl.town.cat

import dragonBones.Armature
import dragonBones.ArmatureFactory
import rs.lib.mp.strings.RandomUtil
import yo.lib.gl.town.creature.ArmatureBody

/**
 * Body of a cat: its fur style picks which coat layer of the "Body" and "Head" bones shows.
 */
class CatBody(private val cat: Cat, armatureFactory: ArmatureFactory) : ArmatureBody(cat, armatureFactory) {
    private var style = GINGER

    fun getStyle(): String = style

    fun setStyle(value: String) {
        // Setting the same style returns early, skipping a needless dispose and rebuild of every
        // armature.
        if (style == value) return
        style = value
        rebuildArmatures()
    }

    fun randomise() {
        // Ginger is the fallback when pick returns null.
        setStyle(RandomUtil.pick(STYLES) ?: GINGER)
    }

    override fun buildArmature(name: String): Armature {
        val armature = armatureFactory.buildArmature(name)
        for (bone in armature.bones) {
            bone.addDobOrNull(style)
        }
        return armature
    }

    companion object {
        const val BLACK = "black"
        const val GINGER = "ginger"
        const val GREY = "grey"
        const val WHITE = "white"
        private val STYLES = listOf(BLACK, GINGER, GREY, WHITE)
    }
}
