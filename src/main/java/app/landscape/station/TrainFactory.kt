/*
 * Builds randomised trains from display objects taken from the sprite tree and armatures from the
 * armature factory collection. Each train builder creates a Train, attaches a locomotive and then
 * goods vans or carriages, randomising each piece as it goes. createMixedTrain builds its vans
 * first, because their types decide whether a steam locomotive is allowed. createRandomTrain
 * chooses among the goods-train builders. A PassengerFactory made at construction supplies
 * engineers for every locomotive and is passed to carriages.
 */
package app.landscape.station

import app.landscape.LandscapeView
import app.load.armature.ArmatureFactoryCollection
import rs.lib.mp.Flags
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.SpriteTree
import rs.lib.mp.strings.RandomUtil
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.street.MenDensityController
import yo.lib.gl.town.train.Carriage
import yo.lib.gl.town.train.DieselLocomotive
import yo.lib.gl.town.train.GoodsVan
import yo.lib.gl.town.train.Locomotive
import yo.lib.gl.town.train.PassengerFactory
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.train.SteamerLocomotive
import yo.lib.gl.town.train.Train
import kotlin.random.Random

class TrainFactory(
    private val landscapeView: LandscapeView,
    private val spriteTree: SpriteTree,
    private val armatureFactoryCollection: ArmatureFactoryCollection,
    manFactory: ClassicManFactory,
    menDensityController: MenDensityController
) {
    private val passengerFactory: PassengerFactory

    init {
        passengerFactory = PassengerFactory(manFactory, menDensityController)
    }

    /**
     * Builds the display object for the "GoodsVan" key and casts it to DisplayObjectContainer; a
     * different object type throws ClassCastException. createCarriage does the same with
     * "SemiCarriage".
     */
    private fun createGoodsVan(train: Train): GoodsVan {
        val dob = spriteTree.buildDobForKey("GoodsVan")
        return GoodsVan(train, spriteTree, landscapeView, dob as DisplayObjectContainer)
    }

    private fun createCarriage(train: PassengerTrain): Carriage {
        val dob = spriteTree.buildDobForKey("SemiCarriage")
        return Carriage(train, spriteTree, landscapeView, dob as DisplayObjectContainer, passengerFactory)
    }

    private fun createContainerTrain(): Train {
        val train = Train(landscapeView, "goods")
        train.attachVan(createDieselLocomotive(train))
        // Starts at 1 group and can gain 1, 1 and 2 more, so a container train has 1 to 5 material
        // groups.
        var waggonCount = 1
        if (Math.random() < 0.4) {
            waggonCount++
        }
        if (Math.random() < 0.4) {
            waggonCount++
        }
        if (Math.random() < 0.1) {
            waggonCount += 2
        }
        var materialIndex = 0
        while (materialIndex < waggonCount) {
            // The first group may hold up to 5 vans and later groups up to 3. With 10% chance, (1
            // + random × 2).toInt() adds 1 or 2 more to the limit.
            var max = 3
            if (materialIndex == 0) {
                max = 5
            }
            if (Math.random() < 0.1) {
                max += (1 + Math.random() * 2).toInt()
            }
            // All vans in a group share one Template, randomised once; each van is then randomised
            // on its own.
            val template = GoodsVan.Template()
            template.type = "container"
            template.randomise()
            // Van count is (1 + draw × max) truncated; for example, a draw of 0.7 with max 5 gives
            // (1 + 3.5).toInt() = 4.
            val count = (1 + RandomUtil.random() * max).toInt()
            var i = 0
            while (i < count) {
                val van = createGoodsVan(train)
                van.template = template
                van.randomise()
                train.attachVan(van)
                i++
            }
            materialIndex++
        }
        return train
    }

    private fun createDieselLocomotive(train: Train): DieselLocomotive {
        val engineer = passengerFactory.randomiseEngineer()
        val lightDob = spriteTree.buildDobForKey("TrainHeadLight") as DisplayObject
        val dob = spriteTree.buildDobForKey("DieselLocomotive")
        return DieselLocomotive(train, landscapeView, dob as DisplayObjectContainer, engineer, lightDob)
    }

    private fun createLocomotive(train: Train, type: String): Locomotive {
        if (type == "steamer") {
            return createSteamerLocomotive(train)
        }
        if (type == "diesel") {
            return createDieselLocomotive(train)
        }
        // Only "steamer" and "diesel" are accepted; anything else throws IllegalArgumentException.
        throw java.lang.IllegalArgumentException("Unexpected type, type=$type")
    }

    private fun createOpenContainerTrain(): Train {
        val train = Train(landscapeView, "goods")
        train.attachVan(createSteamerLocomotive(train))
        // 1 to 3 groups, each with one load picked from empty, coal or sand; check throws
        // IllegalStateException if the pick is null.
        var waggonCount = 1
        if (Math.random() < 0.4) {
            waggonCount++
        }
        if (Math.random() < 0.4) {
            waggonCount++
        }
        val loads = listOf("empty", "coal", "sand")
        var materialIndex = 0
        while (materialIndex < waggonCount) {
            val load = RandomUtil.pick(loads)
            check(load != null)
            // The first group allows up to 5 vans and later groups up to 2, plus the same 10%
            // bonus as container trains.
            var max = if (materialIndex == 0) 5 else 2
            if (Math.random() < 0.1) {
                max += (1 + Math.random() * 2).toInt()
            }
            val count = (1 + RandomUtil.random() * max).toInt()
            var i = 0
            while (i < count) {
                val van = createGoodsVan(train)
                van.type = "openContainer"
                van.openContainerLoad = load
                van.randomise()
                train.attachVan(van)
                i++
            }
            materialIndex++
        }
        return train
    }

    private fun createSteamerLocomotive(train: Train): SteamerLocomotive {
        val factory = armatureFactoryCollection.getArmatureFactory("train_collection_skeleton")
        // includePivot is set on the shared factory before buildArmature, so it applies to this
        // armature.
        factory.includePivot = true
        val armature = factory.buildArmature("SteamerEngine")
        val engineer = passengerFactory.randomiseEngineer()
        val lightDob = spriteTree.buildDobForKey("TrainHeadLight") as DisplayObject
        val dob = spriteTree.buildDobForKey("Steamer2")
        return SteamerLocomotive(train, landscapeView, dob as DisplayObjectContainer, armature, engineer, lightDob)
    }

    private fun createTankTrain(): Train {
        val train = Train(landscapeView, "goods")
        train.attachVan(createDieselLocomotive(train))
        var waggonCount = 1
        if (Math.random() < 0.4) {
            waggonCount++
        }
        if (Math.random() < 0.4) {
            waggonCount++
        }
        var materialIndex = 0
        while (materialIndex < waggonCount) {
            // The van limit is normally 4; with 10% chance it becomes 4 plus RandomUtil.nextInt(2,
            // 5).
            val max = (if (Math.random() < 0.1) 4 + RandomUtil.nextInt(2, 5) else 4)
            val template = GoodsVan.Template()
            template.type = "tank"
            template.randomise()
            val count = (1 + RandomUtil.random() * max).toInt()
            for (i in 0..<count) {
                val van = createGoodsVan(train)
                van.template = template
                van.randomise()
                train.attachVan(van)
            }
            materialIndex++
        }
        return train
    }

    private fun createWoodTrain(): Train {
        val train = Train(landscapeView, "goods")
        train.attachVan(createSteamerLocomotive(train))
        // Kotlin's nextInt(3, 9) excludes the upper bound, so a wood train has 3 to 8 vans.
        val waggonCount = Random.nextInt(3, 9)
        for (i in 0..<waggonCount) {
            val van = createGoodsVan(train)
            van.type = "wood"
            van.randomise()
            train.attachVan(van)
        }
        return train
    }

    /**
     * The checks run in sequence, so the chances are: open container 5%, wood 0.95 × 0.05 = 4.75%,
     * tank 0.9025 × 0.1 ≈ 9.0%, container 0.81225 × 0.1 ≈ 8.1%, and mixed the remaining ≈ 73.1%.
     */
    fun createRandomTrain(): Train {
        if (Math.random() < 0.05) {
            return createOpenContainerTrain()
        }
        if (Math.random() < 0.05) {
            return createWoodTrain()
        }
        if (Math.random() < 0.1) {
            return createTankTrain()
        }
        return if (Math.random() < 0.1) {
            createContainerTrain()
        } else createMixedTrain()
    }

    fun createMixedTrain(): Train {
        val train = Train(landscapeView, "goods")
        // 1 to 5 material groups; the second group is added 90% of the time.
        var materialsCount = 1
        if (Math.random() < 0.9) {
            materialsCount++
        }
        if (Math.random() < 0.5) {
            materialsCount++
        }
        if (Math.random() < 0.5) {
            materialsCount++
        }
        if (Math.random() < 0.1) {
            materialsCount++
        }
        val vans = ArrayList<GoodsVan>()
        // Containers and tanks rule out a steam locomotive
        var allowSteamer = true
        var materialIndex = 0
        while (materialIndex < materialsCount) {
            // Each group holds 1 to 3 vans sharing one randomised template.
            val num = (1 + RandomUtil.random() * 3).toInt()
            val template = GoodsVan.Template()
            template.randomise()
            var i = 0
            while (i < num) {
                val van = createGoodsVan(train)
                van.template = template
                van.randomise()
                if (van.type == "container" || van.type == "tank") {
                    allowSteamer = false
                }
                vans.add(van)
                i++
            }
            materialIndex++
        }
        // The locomotive is attached before the collected vans, keeping it at the head as in the
        // other builders. When steam is allowed, 90% of trains get a steamer.
        train.attachVan(createLocomotive(train, if (allowSteamer && Math.random() < 0.9) "steamer" else "diesel"))
        for (van in vans) {
            train.attachVan(van)
        }
        return train
    }

    fun createTankerTrain(): Train {
        val train = Train(landscapeView, "goods")
        train.attachVan(createDieselLocomotive(train))
        // 3 to 5 tank vans, all sharing one template with texture name "texture", behind a diesel
        // locomotive.
        val num = Random.nextInt(3, 6)
        val template = GoodsVan.Template()
        template.type = "tank"
        template.setTextureName("texture")
        template.randomise()
        for (i in 0..<num) {
            val van = createGoodsVan(train)
            van.template = template
            van.randomise()
            train.attachVan(van)
        }
        return train
    }

    fun createPassengerTrain(): Train {
        val train = PassengerTrain(landscapeView)
        if (Flags.debug) {
            // In debug builds the carriage colour is set before randomise runs.
            train.carriageColor = 0x517840
        }
        train.randomise()
        // The post-van layout is used 30% of the time, and always when Flags.debug is set.
        val isNtv = Math.random() < 0.3 || Flags.debug
        // Layout: steamer, then a carriage marked first, then a second carriage. That carriage is
        // marked last only in the post-van layout, where a post goods van follows. Otherwise a
        // third carriage is marked last.
        train.attachVan(createSteamerLocomotive(train))
        var carriage = createCarriage(train)
        carriage.first = true
        carriage.randomise()
        train.attachVan(carriage)
        carriage = createCarriage(train)
        carriage.last = isNtv
        carriage.randomise()
        train.attachVan(carriage)
        if (isNtv) {
            val template = GoodsVan.Template()
            template.type = "ntv"
            template.setDesign("post")
            // The van takes the train's carriage colour as it stands after train.randomise.
            template.primaryColor = train.carriageColor
            template.randomise()
            val van = createGoodsVan(train)
            van.template = template
            van.randomise()
            train.attachVan(van)
        } else {
            carriage = createCarriage(train)
            carriage.last = true
            carriage.randomise()
            train.attachVan(carriage)
        }
        return train
    }
}
