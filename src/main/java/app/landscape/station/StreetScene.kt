/*
 * Sets up a single-street station scene on top of StreetLife: one street road, no intersections,
 * lanterns, four benches, flowers, three wait areas and eight door locations. The base class calls
 * the override hooks. doCreatePreloadTask must run before doStart, because doStart reads the
 * preload task's sprite tree and armature factories. doStart must run before
 * doLandscapeContextChange, because it assigns the lateinit bench1. Crowds are driven from
 * outside: spawnPassengers sends train passengers from wait areas to gates or street ends,
 * disposeSeatedMen clears wait areas and thins out bench sitters, and doSpecialEvent maps
 * single-letter keys to spawn actions.
 */
package app.landscape.station

import app.landscape.region.context.LandscapeDelta
import rs.lib.mp.FloatRange
import rs.lib.mp.gl.ScaleTransform
import rs.lib.mp.task.Task2
import yo.lib.gl.stage.landscape.LandscapePoint
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.lantern.Lanterns
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.GhostsController
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.MotorbikesController
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.waitarea.WaitArea
import java.util.Arrays

class StreetScene(path: String) : StreetLife(path) {
    /**
     * Assigned in doCreatePreloadTask and read in doStart; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var classicTownActorsPreloadTask: ClassicTownActorsPreloadTask
    private val emptyIntersections = arrayOf<Intersection>()
    /**
     * The only road in the scene; doStart copies it into roads and passes it to initMap, and
     * getStreetRoads exposes this same array.
     */
    private val streetRoads = arrayOf<Road>(
        Street(0f, 1200f, 780f, 790f)
    )
    /**
     * The one bench whose registration follows the weather; assigned in doStart and toggled in
     * doLandscapeContextChange.
     */
    private lateinit var bench1: StreetBenchPart

    private fun addDoorLocations() {
        val street = this.streets[0] as Street
        val landscape = landscape as TownLandscape
        val locationNames = arrayOf(
            "house1",
            "house2",
            "house3",
            "terminal1",
            "terminal2",
            "terminal3",
            "house4",
            "house5"
        )
        // Entries are paired with locationNames by index, so both arrays must keep the same length
        // and order.
        val doorLocations = arrayOf(
            StreetDoorLocation(this, landscape.getHouseLine().getHouseOne().getDoor(), locationNames[0]!!, street, null),
            StreetDoorLocation(this, landscape.getHouseLine().getHouseTwo().getDoor(), locationNames[1]!!, street, null),
            StreetDoorLocation(this, landscape.getHouseLine().getHouseThree().getDoor(), locationNames[2]!!, street, null),
            StreetDoorLocation(this, landscape.getHouseLine().getTerminal().getTerminal1(), locationNames[3]!!, street, null),
            StreetDoorLocation(this, landscape.getHouseLine().getTerminal().getTerminal2(), locationNames[4]!!, street, null),
            StreetDoorLocation(this, landscape.getHouseLine().getTerminal().getTerminal3(), locationNames[5]!!, street, null),
            StreetDoorLocation(this, landscape.getHouseLine().getHouseFour().getDoor(), locationNames[6]!!, street, null),
            StreetDoorLocation(this, landscape.getHouseLine().getHouseFive().getDoor(), locationNames[7]!!, street, null),
        )
        // Each door is registered twice, once as a gate location and once as an entrance location,
        // under the same StreetDoorLocation instance.
        var i = 0
        while (i < locationNames.size) {
            val doorLocation: StreetDoorLocation = doorLocations[i]
            addGateLocation(doorLocation)
            addEntranceLocation(doorLocation)
            i++
        }
    }

    /**
     * Sends one randomised boy along the street from x = 340 to x = 820 in vector units, for
     * example 680 to 1640 when vectorScale is 2.
     */
    private fun spawnWalkingMan() {
        val man: Man = this.menController.factory.createMan("boy")
        man.randomise()
        val street = this.streets[0] as Street
        val start = StreetLocation()
        start.road = street
        start.x = 340 * vectorScale
        start.z = street.randomiseZ()
        val location = StreetLocation()
        location.x = 820 * vectorScale
        // The target reuses the start's randomised z, so the two endpoints differ only in x.
        location.z = start.z
        location.road = street
        val route = this.menController.randomiseRoute(start, location)
        man.runScript(ManRouteScript(man, route))
    }

    private fun populateMen() {
        this.menController.populateWaitAreas()
    }

    private fun triggerWalkingMan() {
        spawnWalkingMan()
    }

    protected override fun doCreateGhostsController(): GhostsController {
        val controller = GhostsController(this)
        // Four landscape x/z points handed to the ghosts controller.
        controller.vectorPoints = arrayOf(
            LandscapePoint.xz(414f, 1166f),
            LandscapePoint.xz(600f, 1018f),
            LandscapePoint.xz(600f, 1145f),
            LandscapePoint.xz(365f, 982f)
        )
        return controller
    }

    protected override fun doCreateMenController(): MenController {
        return StreetMenController(this)
    }

    protected override fun doCreateMotorbikesController(): MotorbikesController? {
        // Returns null, so no motorbike controller is supplied for this scene.
        return null
    }

    protected override fun doCreatePreloadTask(): Task2 {
        val asset = ClassicTownActorsPreloadTask(this.context)
        this.classicTownActorsPreloadTask = asset
        return asset
    }

    protected override fun doLandscapeContextChange(delta: LandscapeDelta) {
        super.doLandscapeContextChange(delta)
        // bench1 is shown and registered with addBench only while the weather is not good.
        val noBench = !context.weather.isGood()
        bench1.setVisible(noBench)
        // haveBench is compared first, so addBench or removeBench is called only when the
        // registration differs from the wanted state.
        if (haveBench(bench1) != noBench) {
            if (noBench) {
                addBench(bench1)
            } else {
                removeBench(bench1)
            }
        }
    }

    /**
     * Keys "q", "w" and "e" are consumed and return true. "e" deliberately does nothing. Any other
     * string, or null, returns false.
     */
    protected override fun doSpecialEvent(event: String?): Boolean {
        if (event == "q") {
            populateMen()
            return true
        }
        if (event == "w") {
            triggerWalkingMan()
            return true
        }
        if (event == "e") {
            noop()
            return true
        }
        return false
    }

    protected override fun doStart() {
        val preloadTask: ClassicTownActorsPreloadTask = this.classicTownActorsPreloadTask
        this.actorsSpriteTree = preloadTask.spriteTree
        this.armatureFactoryCollection = preloadTask.armatureFactoryCollection
        // The roads and intersections lists are new ArrayList copies, so later changes to those
        // lists do not write through to streetRoads or emptyIntersections.
        this.roads = ArrayList(Arrays.asList(*this.streetRoads))
        this.intersections = ArrayList(Arrays.asList(*this.emptyIntersections))
        initMap(this.streetRoads, this.emptyIntersections)
        val landscape = landscape as TownLandscape
        // The projector is required here and throws IllegalStateException if the view has none.
        val projector: ScaleTransform = view.projector
            ?: throw IllegalStateException("Required value was null.")
        // Lantern scale: the inverse-projected width of 1165 vector units, divided by the
        // projector's current scale.
        val s = (projector.inverseScale(view.vectorScale * 1165f)
                / view.projector.scale)
        add(Lanterns(4, s, landscape.getWindModel()))
        val street = this.roads[0] as Street
        // Street depth z2 is used as the identity volume depth.
        identityVolumeZ = street.z2
        // All four benches and the flowers share this depth and screen Y; only their screen x
        // ranges differ.
        val benchZ = 791 * vectorScale
        val benchScreenY = 1150 * vectorScale

        var benchPart = StreetBenchPart(this, street, "bench1", 170f, 2).apply {
            z = benchZ
            this@StreetScene.setPseudoZ(benchZ)
            seatPopulateMaxChance = 0.5f
            seatScreenY = benchScreenY
            // The x range is in vector units times vectorScale; with vectorScale 2, the range
            // 320..340 becomes 640..680.
            screenXRange = FloatRange(this@StreetScene.vectorScale * 320f, this@StreetScene.vectorScale * 340f)
        }
        add(benchPart)

        // Same weather rule as doLandscapeContextChange, applied once at start so bench1 begins in
        // the right state.
        val noBench = !context.weather.isGood()

        benchPart.setVisible(noBench)
        if (noBench) {
            addBench(benchPart)
        }
        bench1 = benchPart

        // Benches 2 to 4 set goodWeatherOnly to false and are registered unconditionally.
        benchPart = StreetBenchPart(this, street, "bench2", 170f, 2).apply {
            goodWeatherOnly = false
            z = benchZ
            this@StreetScene.setPseudoZ(benchZ)
            seatPopulateMaxChance = 0.5f
            seatScreenY = benchScreenY
            screenXRange = FloatRange(this@StreetScene.vectorScale * 489f, this@StreetScene.vectorScale * 512f)
        }
        add(benchPart)
        addBench(benchPart)

        benchPart = StreetBenchPart(this, street, "bench3", 170f, 2).apply {
            goodWeatherOnly = false
            z = benchZ
            this@StreetScene.setPseudoZ(benchZ)
            seatPopulateMaxChance = 0.5f
            seatScreenY = benchScreenY
            screenXRange = FloatRange(this@StreetScene.vectorScale * 592f, this@StreetScene.vectorScale * 612f)
        }
        add(benchPart)
        addBench(benchPart)

        benchPart = StreetBenchPart(this, street, "bench4", 170f, 2).apply {
            goodWeatherOnly = false
            z = benchZ
            this@StreetScene.setPseudoZ(benchZ)
            seatPopulateMaxChance = 0.5f
            seatScreenY = benchScreenY
            screenXRange = FloatRange(this@StreetScene.vectorScale * 874f, this@StreetScene.vectorScale * 905f)
        }
        add(benchPart)
        addBench(benchPart)

        val flowers = StaticObjectPart("flowers", 170f)
        add(flowers)
        flowers.setPseudoZ(benchZ)

        // Three x bands along the street, 110..365, 450..640 and 800..1000 in vector units, each
        // spanning the street's full depth from z1 to z2.
        waitAreas.add(WaitArea(this, street, 110 * vectorScale, street.z1, 365 * vectorScale, street.z2))
        waitAreas.add(WaitArea(this, street, 450 * vectorScale, street.z1, 640 * vectorScale, street.z2))
        waitAreas.add(WaitArea(this, street, 800 * vectorScale, street.z1, 1000 * vectorScale, street.z2))
        addDoorLocations()
    }

    private fun noop() {
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    fun getStreetRoads(): Array<Road> {
        return this.streetRoads
    }

    /**
     * Passenger count truncates 12 × passengerDensity; a density of 0.5 gives 6, and any density
     * below 1/12 gives none.
     */
    fun spawnPassengers(train: PassengerTrain) {
        val n = (12 * train.passengerDensity).toInt()
        for (k in 0..<n) {
            val man = this.menController.createRandomMan()
            // A wait area is picked uniformly by index, so waitAreas must be non-empty.
            val start = waitAreas.get((Math.random() * waitAreas.size).toInt()).randomizeEntranceLocation()
            val finish: StreetLocation
            // About 30% of passengers leave by a street end. The rest go to a random gate.
            if (Math.random() < 0.3) {
                val road = roads[0] as Street
                // Throws IllegalStateException if the scene has no stage.
                val centerX = (stage
                    ?: throw IllegalStateException("Required value was null.")).getWidth() / 2.0f
                // Passengers starting left of half the stage width take entrance 1, and the others
                // take entrance 2.
                if (start.x < centerX) {
                    finish = (this.menController.randomiseStreetEntrance(road, 1))
                } else {
                    finish = (this.menController.randomiseStreetEntrance(road, 2))
                }
            } else {
                finish = randomiseGate()
            }
            val route = (this.menController.router.buildRoute(start, finish))
            man.runScript(ManRouteScript(man, route))
        }
    }

    /**
     * Every wait area is emptied outright. Each bench seat holding a man and marked occupied loses
     * that man with 50% probability.
     */
    fun disposeSeatedMen() {
        for (waitArea in waitAreas) {
            waitArea.disposeAllMen()
        }
        for (bench in benches) {
            for (seat in bench.seats) {
                if (seat.man == null) {
                    continue
                }
                if (!seat.occupied) {
                    continue
                }
                if (Math.random() < 0.5) {
                    seat.man.dispose()
                }
            }
        }
    }
}
