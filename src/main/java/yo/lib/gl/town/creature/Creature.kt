/*
 * Street creature drawn as an ArmatureBody inside a LandscapeActor, with its motion, animation
 * speed, lighting and tap sound derived from its own state. Changes to speed, scale, direction and
 * the animation factors recompute vx, vz and the body's time scale. The body must be assigned
 * before speed or scale change, since those paths read the lateinit _body. While on stage it
 * listens to the landscape context and recolors itself through drawSky when light changes.
 * Subclasses hook in through doParachuteSwitch, doParachutePivotPoint and doArmatureChange.
 */
package yo.lib.gl.town.creature

import app.landscape.region.context.LandscapeDelta
import app.landscape.LandscapeView
import app.weather.Weather
import rs.lib.mp.Logger
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.PointF
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.sound.SoundScript
import rs.lib.mp.strings.RandomUtil
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.town.street.StreetLife

/**
 * Animated creature of the street life
 */
open class Creature(context: CreatureContext) :
    LandscapeActor(landscapeViewOf(context), DisplayObjectContainer()) {


    var canDragHorizontally = false

    /**
     * The setter only calls doParachuteSwitch on a real change, so repeated assignments of the
     * same value do not re-trigger the switch.
     */
    var isParachuteOpen: Boolean = false
    set(value) {
        if (field == value) return
        field = value
        doParachuteSwitch(value)
    }

    @JvmField
    var profileProjection = false

    @JvmField
    var vectorScale = 0f

    var preferredSpeed = Float.NaN

    /**
     * speed to reach
     */
    @JvmField
    var targetSpeed = Float.NaN

    @JvmField
    var acceleration = Float.NaN

    /**
     * animation speed along X axis
     */
    @JvmField
    var animationXSpeed = 1f

    /**
     * animation speed along Z axis
     */
    @JvmField
    var animationZSpeed = 1f

    var identityScale: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            scale = value
        }


    @JvmField
    var tapVolumeFactor = 0.1f

    @JvmField
    var tapSoundNames: Array<String>? = null

    @JvmField
    var toHoldOnPress = false

    protected var tempPoint = PointF()
    var canDragUp = true

    override fun setScale(value: Float) {
        super.setScale(value)
        updateXSpeed()
        updateZSpeed()
        updateTimeScale()
    }

    /**
     * Only vz is refreshed here; vx follows the direction on the next updateXSpeed call, for
     * example from setScale.
     */
    override var direction: Int
        get() = super.direction
        set(value) {
            super.direction = value
            updateZSpeed()
        }

    var speed: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            updateTimeScale()
        }

    fun updateXSpeed() {
        // Horizontal velocity grows with depth scale: speed 2, zScale 0.5, direction sign -1 gives
        // vx = -1.
        vx = speed * zScale * directionSign
    }

    fun updateZSpeed() {
        // The animation factor ratio converts speed along X into speed along Z: speed 2,
        // animationXSpeed 1, animationZSpeed 0.5 gives |vz| = 4.
        vz = speed * animationXSpeed / animationZSpeed * directionSign
    }

    protected lateinit var _body: ArmatureBody
    var body: ArmatureBody
        get() { return _body }
        set(value) {
            _body = value
            _body.onArmatureChange.add(onArmatureChange)
        }

    var streetLife: StreetLife
        protected set

    private fun updateTimeScale() {
        // The absolute scale keeps mirrored creatures positive: speed 2, animationXSpeed 1, scale
        // -0.5, dpiScale 2 gives a time scale of 2.
        val timeScale = speed * animationXSpeed / Math.abs(scale) / Logger.dpiScale
        _body.setTimeScale(timeScale)
    }

    override fun doAdded() {
        super.doAdded()
        val landscapeContext = landscapeView.getContext()
        // The subscription uses the stored listener instance so doRemoved can remove the same
        // object.
        landscapeContext.changeEvents.addListener(handleLandscapeContextChange)
        autoSizeAndHitArea()
        // A width under one pixel after auto-sizing is only logged; setup continues.
        if (width < 1) rs.lib.mp.Logger.logSevere("width < 1")
        updateLight()
    }

    override fun doDispose() {
        // A running script is cancelled rather than finished, so its finish handling does not run
        // during disposal.
        parent?.removeChild(this)
        val script = script
        if (script != null) {
            if (script.isRunning) {
                script.cancel()
            }
            this.script = null
        }
        _body.dispose()
        _body.onArmatureChange.remove(onArmatureChange)
        super.doDispose()
    }

    /**
     * @return parachute pivot transform point relative to the creature
     */
    open fun doParachutePivotPoint(): PointF {
        return PointF(0f, 0f)
    }

    override fun doRemoved() {
        landscapeView.getContext().changeEvents.removeListener(handleLandscapeContextChange)
        super.doRemoved()
    }

    protected fun makeTapSound() {
        val landscapeContext = landscapeView.getContext()
        val pack: SoundScript? = landscapeContext.getSoundScript()
        val names = tapSoundNames
        if (pack == null || names == null) {
            return
        }
        // Base volume is four times the factor; with a known identity depth it falls with the
        // inverse square of depth: factor 0.1, identityVolumeZ 100, worldZ 200 gives 0.4 × 0.25 =
        // 0.1.
        var volume = tapVolumeFactor * 4
        if (!java.lang.Float.isNaN(streetLife.identityVolumeZ)) {
            volume *= streetLife.identityVolumeZ * streetLife.identityVolumeZ / (this.worldZ * this.worldZ)
        }
        val name = RandomUtil.pick(names)
        // Maps screen position to stereo pan: the left edge gives -1, the center 0 and the right
        // edge 1, clamped below.
        val panning = -1 + 2 * (screenX / landscapeView.width)
        pack.startSound("yolib/" + name, volume.coerceIn(0f, 1f), panning.coerceIn(-1f, 1f), 0)
    }

    protected open fun onLandscapeContextChange(e: DeltaEvent) {
        if (isDisposed()) return
        var delta = e.delta as LandscapeDelta
        if (delta.allChanged || delta.lightChanged) {
            updateLight()
        }
    }


    /**
     * Computed on first access and then cached, so doParachutePivotPoint runs at most once per
     * creature.
     */
    val parachutePivotPoint: PointF by lazy { doParachutePivotPoint() }

    protected open fun doParachuteSwitch(isOpen: Boolean) {}

    protected fun updateLight() {
        // Depth is expressed relative to the projector's current value before the sky colors the
        // body.
        val z = worldZ / landscapeView.projector.current
        val ct = this._body.display.requestColorTransform()
        landscapeView.getContext().drawSky(ct, z)
        this._body.display.applyColorTransform()
    }

    protected open fun doArmatureChange() {}

    private val onArmatureChange: LibEventListener<*> = object : LibEventListener<Any?> {
        override fun onEvent(event: Any?) {
            doArmatureChange()
        }
    }

    private val handleLandscapeContextChange: LibEventListener<DeltaEvent> = object : LibEventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            onLandscapeContextChange(event)
        }
    }

    @JvmField
    protected var testWeather: Weather? = null

    companion object {
        @JvmField
        var ourNameCounter: Int = 0

        private fun landscapeViewOf(context: CreatureContext): LandscapeView {
            // Construction fails with IllegalStateException if the street life or its view is
            // null.
            return checkNotNull(checkNotNull(context.streetLife).view)
        }
    }

    init {
        isInteractive = true
        streetLife = context.streetLife
        projector = landscapeView.projector
        // A null context weather leaves testWeather untouched.
        if (context.weather != null) {
            testWeather = context.weather
        }
        isZOrderUpdateEnabled = true
        toDisposeOnExit = false
    }
}
