package yo.lib.gl.town.man

import dragonBones.ArmatureFactory
import yo.lib.gl.town.creature.Creature
import yo.lib.gl.town.creature.CreatureContext
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.StreetLocation

/**
 * A person of the street life. He walks (Profile armature sideways, Front and Back towards and
 * away from the viewer), stands, sits on benches, and carries an umbrella in rain. His looks come
 * from his body, randomised by [randomise].
 */
abstract class Man(context: CreatureContext, @JvmField val armatureFactory: ArmatureFactory) : Creature(context) {
    /**
     * Special look of a gentleman (bear, Santa Claus, biker...; see [Gentleman]), 0 for an
     * ordinary one.
     */
    @JvmField
    var role: Int = 0

    @JvmField
    var canSitFront = true

    @JvmField
    var canHoldUmbrella = true

    /**
     * May be drawn larger than the others (a close-up passer-by).
     */
    @JvmField
    var canBeBig = true

    /**
     * The road he walks on, null when off the map (in a yard, on a bench).
     */
    @JvmField
    var road: Road? = null

    private var umbrella = false
    var isSitting = false
        private set

    val manBody: ManBody
        get() = body as ManBody

    fun isUmbrellaSelected(): Boolean = umbrella

    /**
     * Rolls new looks for the current weather and rebuilds the shown armature with them.
     */
    open fun randomise() {
        val weather = testWeather ?: this.weather
        umbrella = canHoldUmbrella && weather.hasPrecipitation() && Math.random() < 0.8
        speed = WALK_SPEED * (0.8f + 0.4f * Math.random().toFloat())
        manBody.randomise()
        body.rebuildArmatures()
        if (body.currentArmature == null) {
            selectWalkArmature(direction)
        }
        manBody.reflectUmbrellaState()
    }

    /**
     * Puts him at the location: its x and z (NaN keeps the current value), its road and its
     * direction (0 keeps the current one).
     */
    fun selectStreetLocation(location: StreetLocation) {
        if (!location.x.isNaN()) worldX = location.x
        if (!location.z.isNaN()) worldZ = location.z
        if (location.road != null) road = location.road
        if (location.direction != 0) direction = location.direction
        worldY = 0f
        selectWalkArmature(direction)
    }

    /**
     * Shows the armature for walking in the direction (1, 2 sideways; 3 away; 4 towards the
     * viewer) and plays "walk".
     */
    fun selectWalkArmature(direction: Int) {
        val name = when (direction) {
            3 -> "Back"
            4 -> "Front"
            else -> "Profile"
        }
        body.setAnimationName("walk")
        body.selectArmature(name)
        body.startAnimation()
    }

    /**
     * Stops walking and stands still, facing the way he went.
     */
    fun stand() {
        body.setAnimationName("default")
        body.startAnimation()
    }

    /**
     * Sits down facing the viewer with his feet at screenY.
     */
    fun sitDown(screenY: Float) {
        isSitting = true
        road = null
        direction = 4
        body.setAnimationName(null)
        manBody.randomiseSitPosture(Math.random() < 0.3)
        if (!screenY.isNaN()) setScreenY(screenY)
    }

    fun standUp() {
        if (!isSitting) return
        isSitting = false
        worldY = 0f
        selectWalkArmature(4)
    }

    override fun tick(time: Long) {
        super.tick(time)
        body.tick(time)
    }

    override fun doPlayChange(playing: Boolean) {
        super.doPlayChange(playing)
        body.setPlay(playing)
    }

    companion object {
        /**
         * Walking speed at scale 1, vector units per ms.
         */
        const val WALK_SPEED = 0.03f
    }
}
