/*
 * A tappable landscape ghost, built from "body" and "face" children, that fades in, bobs around a
 * base height and fades out when its life time runs out. It starts invisible in IDLE; start() sets
 * FLOAT, arms the life timer and records the base height. tick moves alpha toward a target that
 * depends on sky darkness and on whether the ghost is still active, counts the timer down, and
 * calls finish once the inactive ghost has faded to zero. finish restores the height and
 * dispatches onFinish. A tap makes the ghost fly up, extends its life and plays a random sound;
 * light changes retint both children.
 */
package yo.lib.gl.effects.halloween

import app.landscape.region.context.LandscapeDelta
import app.landscape.LandscapeView
import rs.lib.mp.color.ColorTransformUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.strings.RandomUtil
import lib.android.event.EventDispatcher
import actor.ActorNode
import app.timeline.TapListener
import yo.lib.gl.stage.landscape.LandscapeActor
import kotlin.math.max
import kotlin.math.sin

class Ghost(landscapeView: LandscapeView, container: DisplayObject, name: String) : LandscapeActor(landscapeView, container) {
    /**
     * Both children are looked up by name in init; the casts throw if the container lacks them.
     */
    private val bodyOb: DisplayObject
    private val faceOb: DisplayObject
    @JvmField
    var lifeDelayMs = 5000f
    @JvmField
    var applyLightToBody = true
    @JvmField
    var applyLightToFace = false
    /**
     * Remaining life in ms; -1 means expired.
     */
    private var lifeTimerMs = -1f
    /**
     * When false, the fade target is 0.
     */
    private var active = false
    /**
     * The world y recorded at start; each tick's bob and flight offsets are measured from it, and
     * finish puts the ghost back there.
     */
    private var baseY = 0f
    private var flyAltitude = 0f
    private var yPhase = 0f
    private var bodyAlpha = 1f
    private var targetAlpha = 1f
    /**
     * Alpha change per ms: a fade from 0 to 1 takes 5000 ms.
     */
    private val alphaSpeed = 2E-4f
    /**
     * Phase change per tick, not per ms, so one bob cycle takes 100 ticks.
     */
    private val yPhaseSpeed = 1E-2f
    @JvmField
    var identityVolumeZ = Float.NaN
    private val lightColorTransform = ColorTransformUtil.create()
    private val airCt = ColorTransformUtil.create()
    /**
     * A random name from this list is played with the "yolib/" prefix.
     */
    var tapSoundNames: Array<String> = arrayOf("man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1")
    @JvmField
    var onFinish = EventDispatcher<ActorNode>()
    private val tapListener = TapListener()

    private val onLandscapeContextChange: LibEventListener<DeltaEvent> =  object: LibEventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            val delta = (event as DeltaEvent).delta as LandscapeDelta
            if (delta.allChanged || delta.lightChanged) {
                updateLight()
            }
        }
    }
    private val handleTap: TapListener.TapHandler  = object : TapListener.TapHandler {
        override fun handle(event: AbstractEvent) {
            wingsFlap()
            makeTapSound()
        }
    }
    init {
        this.name = name
        setInteractive(true)
        // The body is set to 0.6 alpha here, but updateLight below resets it to bodyAlpha.
        this.bodyOb = getContainer().getChildByNameOrNull("body") as DisplayObject
        this.faceOb = getContainer().getChildByNameOrNull("face") as DisplayObject
        bodyOb.setAlpha(0.6f)
        landscapeView.getContext().changeEvents.add(onLandscapeContextChange)
        updateLight()
        // The ghost stays invisible until start makes it active, because updateFade sets a target
        // of 0 while inactive.
        alpha = 0f
        tapListener.attach(this, handleTap)
    }

    private fun finish() {
        worldY = baseY
        state = FINISH
        onFinish.dispatch(ActorNode("ghost", this))
    }

    private var state = IDLE

    private fun makeTapSound() {
        val soundScript = landscapeView.getContext().getSoundScript() ?: return
        val soundName = RandomUtil.pick(tapSoundNames)
        // Maps the screen x to a pan from -1 at the left edge to 1 at the right, so the centre
        // gives 0.
        val pan = screenX / landscapeView.width * 2 - 1
        if (identityVolumeZ == -1f) {
            throw Error("identityVolumeZ is not defined")
        }
        val identityZSquare = identityVolumeZ * identityVolumeZ
        val zSquare = worldZ * worldZ
        // Example: identityVolumeZ 100 and worldZ 200 give 0.4 * 10000 / 40000 = 0.1.
        val volume = 0.4f * (identityZSquare/ zSquare)
        soundScript.startSound("yolib/$soundName", volume, pan, 0)
    }

    private fun updateFade() {
        // Target alpha is 1 under a dark sky and 0.7 otherwise.
        targetAlpha = if (landscapeView.getContext().sky.isDark()) 1f else 0.7f
        if (!active) {
            targetAlpha = 0f
        }
    }

    private fun updateLight() {
        var distance = this.distance
        // Without an explicit distance, worldZ / focalLength is used.
        if (distance.isNaN()) {
            distance = this.worldZ/landscapeView.getProjector().focalLength
        }
        val context = landscapeView.getContext()
        context.drawSky(this.lightColorTransform, distance)
        // airCt takes the "light" variant of the sky transform; each child gets the full light
        // transform only when its flag is set.
        context.drawSky(airCt, distance, "light")
        bodyOb.setColorTransform(if (this.applyLightToBody) this.lightColorTransform else airCt)
        bodyOb.setAlpha(bodyAlpha)
        faceOb.setColorTransform(if (this.applyLightToFace) this.lightColorTransform else airCt)
        faceOb.setAlpha(1f)
        updateFade()
    }

    override fun doDispose() {
        landscapeView.getContext().changeEvents.remove(onLandscapeContextChange)
        tapListener.detach()
        super.doDispose()
    }

    /**
     * Storing the value keeps later updateLight calls from overwriting it.
     */
    fun setBodyAlpha(value: Float) {
        bodyAlpha = value
        bodyOb.setAlpha(value)
    }

    fun start() {
        active = true
        state = FLOAT
        lifeTimerMs = lifeDelayMs
        baseY = worldY
        flyAltitude = 0f
        vy = 0f
        updateLight()
    }

    override fun tick(elapsedMs: Long) {
        super.tick(elapsedMs)
        if (state == FINISH) return
        if (alpha != targetAlpha) {
            var delta = alphaSpeed * elapsedMs
            if (targetAlpha < alpha) delta *= -1f
            alpha += delta
            // Detects overshoot: at alpha 0.69, target 0.7 and 100 ms, the step of 0.02 reaches
            // 0.71, so alpha snaps to 0.7.
            if (delta > 0 == alpha > targetAlpha) {
                alpha = targetAlpha
                if (targetAlpha == 0f && !active) {
                    finish()
                }
            }
        }
        if (state != FINISH) {
            lifeTimerMs -= elapsedMs.toFloat()
            // After expiry, the ghost finishes at once if already invisible; otherwise updateFade
            // starts the fade to 0, and finish follows when it ends.
            if (lifeTimerMs < 0) {
                lifeTimerMs = -1f
                active = false
                if (alpha == 0f) {
                    finish()
                    return
                }
                updateFade()
            }
            val vectorScale = landscapeView.getVectorScale()
            if (vy != 0f) {
                // vy grows by zScale * 2e-5 * vectorScale per ms, like gravity. Altitude rises
                // while vy is negative and stops at 0, which ends the flight.
                val zScaleDt = zScale * 2e-5f
                vy += (zScaleDt * vectorScale) * elapsedMs
                flyAltitude = max(0f, flyAltitude - vy * elapsedMs)
                if (flyAltitude == 0f) vy = 0f
            }
            yPhase = (yPhase + yPhaseSpeed) % 1
            // The bob adds a sine offset of up to 10 * zScale * vectorScale; both offsets are
            // subtracted from baseY.
            worldY = (baseY - (flyAltitude + sin(yPhase * Math.PI * 2) * 10 * zScale * vectorScale)).toFloat()
        }
    }

    fun wingsFlap() {
        // A negative vy starts the climb in tick, and each flap adds 5000 ms of life.
        vy = (-0.15 * zScale * landscapeView.getVectorScale()).toFloat()
        lifeTimerMs += 5000f
    }

    companion object {
        private const val IDLE = 0
        private const val FLOAT = 1
        private const val FINISH = 2
    }
}
