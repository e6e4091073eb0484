/*
 * Animates a landscape actor that slides across the water, bobbing and tilting with the wind, and
 * sinks away once pressed. The init block places and sizes the sprite from its SpawnInfo.
 * startMotion then runs a WaveMotionScript that moves worldX on each tick and calls exited() when
 * the slide ends without being cancelled. Touch input sets the pressed flag, press time and touch
 * side, which the script reads to add a sinking curve on top of the wave motion. While on stage,
 * the actor follows landscape light changes by recoloring its body sprite and toggling an optional
 * light child.
 */
package app.landscape.ocean

import actor.ActorScript
import actor.ScreenSlideAnimation
import app.landscape.region.context.LandscapeDelta
import rs.lib.mp.FloatRange
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.DisplayObjectUtil
import rs.lib.mp.display.PointF
import rs.lib.mp.display.Rectangle
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.getTimeMillis
import rs.lib.mp.strings.MathUtil
import rs.lib.mp.strings.RandomUtil
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.stage.landscape.LandscapeActor
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * The content is built from symbolName in the sprite tree, and checkNotNull throws if no sprite
 * exists for that key.
 */
abstract class OceanLifeActor(
    val oceanLife: OceanLife,
    symbolName: String,
    val info: SpawnInfo,
) : LandscapeActor(oceanLife.view, checkNotNull(oceanLife.spriteTree.buildDobForKey(symbolName))) {
    /**
     * This is the child named "body" if present, otherwise the whole content, and it is the only
     * sprite that receives the sky color transform.
     */
    private val bodySprite: DisplayObject
    private var lightSprite: DisplayObject? = null
    private var motionScript: ActorScript? = null
    /**
     * swayAmplitude and rotationFactor scale the vertical bob and the tilt in WaveMotionScript, so
     * with their default of 0 the actor neither bobs nor tilts.
     */
    var swayAmplitude = 0f
    var rotationFactor = 0f
    var waveFrequency = 0.005f
    var baseSpeed = 0f
        private set
    var startTime: Long = 0L
        private set
    var touchEnabled = true
    private var pressed = false
    /**
     * The sign of this value flips the roll direction while sinking: -1 when the press lands left
     * of the actor's origin on screen, otherwise 1.
     */
    private var touchDirection = -1
    /**
     * This selects the sinking curve in WaveMotionScript.doTick, where values 2, 3 and 4 have
     * their own branches and any other value uses the default curve.
     */
    var motionType = 1
    protected var soundName = "yolib/police_radio"

    companion object {
        open class SpawnInfo(
            val minX: Float,
            val maxX: Float,
            val zRange: FloatRange,
            val scale: Float,
            val sortIndex: Int,
            val frameIndex: Int,
            val speed: Float,
        )
    }

    protected open fun onContextChange(e: DeltaEvent) {
        //NOP
    }

    /**
     * checkNotNull throws on a null event, and only light or full changes trigger a recolor before
     * subclasses get the event.
     */
    private fun onLandscapeContextChange(e: DeltaEvent?) {
        checkNotNull(e)
        val delta = e.data as LandscapeDelta

        if (delta.allChanged || delta.lightChanged) {
            updateLight()
        }
        onContextChange(e)
    }

    /**
     * Returning early on an unchanged scale skips the hit-area and clip recompute.
     */
    final override fun setScale(value: Float) {
        if (getScale() == value) return
        super.setScale(value)
        autoSizeAndHitArea()
        // The clip is a square twice the larger side, placed above the origin: width 40 and height
        // 10 give max 80 and the rectangle (-40, -80, 80, 80).
        val max = Math.max(width * 2, height * 2)
        clipRect = Rectangle(-max / 2, -max, max, max)
    }

    private fun updateLight() {
        lightSprite?.let { it.isVisible = context.sky.isDark() }

        // requestColorTransform is called first so that drawSkyDefault fills a transform that is
        // then applied, with the tint chosen for this actor's worldZ.
        val old = bodySprite.requestColorTransform()
        context.drawSkyDefault(old, worldZ)
        bodySprite.applyColorTransform()
    }

    override fun doMotion(e: AbstractEvent) {
        super.doMotion(e)
        e.handled = true
        when (e.type) {
            0 -> {
                val context = landscapeView.context
                val platform = checkNotNull(context.soundManager)
                // This maps screenX onto -1..1 across the view, so the sound's position follows
                // the actor: at the left edge the value is -1 and at the center it is 0.
                val x = screenX / landscapeView.width * 2 - 1
                platform.startSound(soundName, 0.2f, x)
            }

            1 -> {
                // Only the first press records the side and time, so later presses do not restart
                // the sinking curve.
                if (!pressed) {
                    pressed = true
                    val globalCenter = PointF()
                    localToGlobal(globalCenter, globalCenter)
                    // Both coordinates are global, so the side test compares against the actor's
                    // origin on screen, not its content.
                    touchDirection = if (e.globalX < globalCenter.x) -1 else 1
                    startTime = getTimeMillis()
                }
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateLight()
        // This is registered after the first updateLight so the sprite is tinted before any change
        // event arrives, and doStageRemoved removes the same bound reference.
        context.changeEvents.add(::onLandscapeContextChange)
    }

    override fun doStageRemoved() {
        context.changeEvents.remove(::onLandscapeContextChange)
        super.doStageRemoved()
    }

    /**
     * Moves the actor to its start edge when [continuous], otherwise to a random screen position
     */
    open fun moveToEdge(continuous: Boolean) {
        // In continuous mode the actor starts just off its entry edge, shifted by half its width;
        // otherwise it appears anywhere across the view width.
        if (continuous) {
            if (direction == 2) {
                screenX = 0f
                worldX -= width / 2
            } else {
                screenX = landscapeView.width.toFloat()
                worldX += width / 2
            }
        } else {
            screenX = RandomUtil.randomFloat(0f, landscapeView.width.toFloat())
        }
    }

    fun startMotion() {
        val script = WaveMotionScript(this)
        script.startScreenX = 0f
        script.width = landscapeView.width.toFloat()
        // A cancelled script skips exited(), so only a slide that ends by itself or by a sinking
        // finish reports the exit.
        script.onFinishCallbackFun = {
            if (!script.isCancelled) {
                exited()
            }
        }
        runScript(script)
        motionScript = script
    }

    /**
     * The result is 0..1 measured from the side the actor entered: with direction 2 it is screenX
     * / width, otherwise it is 1 minus that.
     */
    fun getRelativeScreenX(): Float {
        val value = screenX / landscapeView.width
        return if (direction == 2) value else 1 - value
    }

    /**
     * The script drives horizontal travel through actor.vx and worldX, adds a wave offset to
     * content.y and content.rotation, and also feeds the water ripple.
     */
    class WaveMotionScript(
        private val vessel: OceanLifeActor,
    ) : ScreenSlideAnimation(vessel) {
        private val ripple = vessel.oceanLife.water.interactiveTouch
        /**
         * This holds -1 until doStart registers a wakepoint, and it is set and unregistered only
         * when touchEnabled is true.
         */
        private var wakepointId: Int = -1
        private var startY = 0f
        private var startTime: Long = 0

        override fun doFinish() {
            super.doFinish()
            if (vessel.touchEnabled) {
                ripple.unregisterWakepoint(wakepointId)
            }
        }

        override fun doStart() {
            super.doStart()
            // The resting content.y is captured here, and every tick rebuilds y from it instead of
            // adding to the previous value.
            startY = actor.content.y
            startTime = getTimeMillis()
            if (vessel.touchEnabled) {
                wakepointId = ripple.registerWakepoint()
            }
        }

        override fun doTick(timeDelta: Long) {
            val atmosphereActor = vessel.context.weather
            val windSpeed = atmosphereActor.wind.speed.getValue()
            // A non-finite wind speed counts as 0, which then leaves windPower at its floor of
            // 0.1.
            val normalizedWindSpeed =
                if (windSpeed.isFinite()) WaterLayer.normalizeWindSpeed(atmosphereActor.wind.speed.getValue()) else 0f

            val t = getTimeMillis()
            val dt = t - startTime
            val movement = timeDelta * actor.vx / 1000
            actor.worldX += movement
            // Leaving the startX..endX range clamps the position and finishes the script, which
            // reaches the onFinish callback set in startMotion.
            if (actor.worldX > endX || actor.worldX < startX) {
                actor.worldX = MathUtil.clamp(actor.worldX, startX, endX)
                finish()
                return
            }
            val windPower = Math.max(0.1f, normalizedWindSpeed * 0.5f)
            val a0 = dt.toFloat() * vessel.waveFrequency
            val ay = a0 + Math.PI.toFloat() * 0.4f
            // Dividing by scale gives the unscaled height, so the bob amplitude does not grow with
            // the actor's scale.
            val partialHeight = actor.height / actor.scale
            actor.content.y =
                startY - sin(a0 + cos(a0) * 0.2f) * partialHeight * windPower * vessel.swayAmplitude
            actor.content.y -= vessel.info.speed * partialHeight
            actor.content.rotation =
                -sin(ay + cos(ay) * 0.2f) * Math.PI.toFloat() * 0.1f * windPower * vessel.rotationFactor
            // pressed actors sink
            if (vessel.pressed) {
                // This is the time in seconds since the first press; each branch below adds
                // sinking and roll on top of the wave pose and lowers vx.
                val value = (t - vessel.startTime) * 0.001f
                when (vessel.motionType) {
                    // The actor drops half its height per second, and vx falls linearly to 0 after
                    // 4 s, for example 0.5 of baseSpeed at 2 s; the script finishes once content.y
                    // exceeds the height.
                    2 -> {
                        val y = actor.height * 0.5f
                        actor.content.y += y * value
                        actor.content.rotation += value * value * Math.PI.toFloat() * 0.05f
                        actor.vx = vessel.baseSpeed * max(1 - value * 0.25f, 0f)
                        if (actor.content.y > actor.height) {
                            finish()
                        }
                    }

                    3 -> {
                        // x reaches 1 after 3 s. At 1.5 s, x = 0.5, the drop is (0.15 +
                        // 0.0625*1.5) = 0.24375 of the height, and vx is half of baseSpeed.
                        val x = value / 3
                        actor.content.y += (0.3f * x + x.toDouble().pow(4.0).toFloat() * 1.5f) * actor.height
                        actor.content.rotation += x.toDouble().pow(3.0).toFloat() * Math.PI.toFloat() * 1.0f * vessel.touchDirection * actor.getDirectionSign()
                        actor.vx = vessel.baseSpeed * (1 - x)
                        if (x > 1) {
                            finish()
                        }
                    }

                    4 -> {
                        // This is the same curve as branch 3 stretched to 8 s, so the finish comes
                        // when x passes 1 at 8 s.
                        val x = value / 8
                        actor.content.y += (0.3f * x + x.toDouble().pow(4.0).toFloat() * 1.5f) * actor.height
                        actor.content.rotation += x.toDouble().pow(3.0).toFloat() * Math.PI.toFloat() * 1.0f * vessel.touchDirection * actor.getDirectionSign()
                        actor.vx = vessel.baseSpeed * (1 - x)
                        if (x > 1) {
                            finish()
                        }
                    }

                    else -> {
                        // This branch also runs for 8 s, but with a shallower drop and a stronger
                        // roll factor of 1.75.
                        val x = value / 8
                        actor.content.y += (0.15f * x + x.toDouble().pow(4.0).toFloat()) * actor.height
                        actor.content.rotation += x.toDouble().pow(3.0).toFloat() * Math.PI.toFloat() * 1.75f * vessel.touchDirection * actor.getDirectionSign()
                        actor.vx = vessel.baseSpeed * (1 - x)
                        if (x > 1) {
                            finish()
                        }
                    }
                }
            }
            if (vessel.touchEnabled) {
                // The screen position is divided by the view size, so the ripple touch uses 0..1
                // coordinates.
                val wakeGlobal = PointF(actor.getScreenX(), actor.getScreenY())
                wakeGlobal.x /= vessel.oceanLife.water.landscapeView.width.toFloat()
                wakeGlobal.y /= vessel.oceanLife.water.landscapeView.height.toFloat()
                ripple.onTouch(vessel.oceanLife.water, wakeGlobal, wakepointId)
            }
        }

    }

    init {
        lightSprite = (content as DisplayObjectContainer).getChildByNameOrNull("light")
        val defaultLifecycleStage =
            (content as DisplayObjectContainer).getChildByNameOrNull("body") ?: content
        bodySprite = defaultLifecycleStage
        isInteractive = true
        isZOrderUpdateEnabled = true
        worldY = 0f
        // direction is a random 1 or 2, and the speed takes the sign of that direction, so
        // baseSpeed keeps the signed start velocity.
        worldZ = RandomUtil.randomInRange(info.zRange, info.scale)
        direction = if (Random.nextBoolean()) 1 else 2
        vx = info.maxX * 1.5f * directionSign
        baseSpeed = vx
        val out = PointF()
        DisplayObjectUtil.computeOutPoint(content, out)
        // The scale is inversely proportional to the content's computed out-point x. For example,
        // out.x = 10 and sortIndex = 2 give 20 / 10 * 2 * 1.5 = 6.
        scale = 20f / out.x * info.sortIndex * 1.5f
    }
}
