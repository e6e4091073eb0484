package app.load.armature

import dragonBones.ArmatureFactory
import dragonBones.objects.DragonBonesData
import rs.lib.mp.display.SpriteTree

/**
 * The loaded skeletons by name, and an armature factory for each, drawing with the sprite tree.
 * Factories are made on first use; a new sprite tree drops them.
 */
class ArmatureFactoryCollection(spriteTree: SpriteTree?) {
    private val dataByName = HashMap<String, DragonBonesData>()
    private val factories = HashMap<String, ArmatureFactory>()

    var spriteTree: SpriteTree? = spriteTree
        set(value) {
            field = value
            factories.clear()
        }

    fun add(name: String, data: DragonBonesData) {
        dataByName[name] = data
        factories.remove(name)
    }

    fun getArmatureFactory(name: String): ArmatureFactory {
        factories[name]?.let { return it }
        val data = checkNotNull(dataByName[name]) { "Skeleton not loaded, name=$name" }
        val tree = checkNotNull(spriteTree) { "No sprite tree for skeleton $name" }
        return ArmatureFactory(data, tree).also { factories[name] = it }
    }
}
