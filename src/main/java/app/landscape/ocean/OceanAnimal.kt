/*
 * An ocean animal is a landscape actor whose sprite comes from the ocean life's sprite tree. It is
 * placed on the water with a random facing, depth and jump height, and scaled from its info
 * length. It is tinted by sky light whenever the landscape context reports a light change. A jump
 * runs as a JumpScript. Each tick, the script moves the content along a parabola, tilts it along
 * the slope and reports the touch point to the water ripple under its own wakepoint. The script
 * finishes once progress passes 1. AnimalInfo holds the per-animal ranges and tuning values that
 * both classes read.
 */
package app.landscape.ocean

import app.landscape.region.context.LandscapeDelta
import rs.lib.mp.FloatRange
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.DisplayObjectUtil
import rs.lib.mp.display.PointF
import rs.lib.mp.display.Rectangle
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.getTimeMillis
import rs.lib.mp.strings.MathUtil
import rs.lib.mp.strings.RandomUtil
import actor.ActorScript
import yo.lib.gl.stage.landscape.LandscapeActor

/**
 * checkNotNull throws if the sprite tree has no display object for the name.
 */
open class OceanAnimal(val oceanLife: OceanLife, name: String, val info: OceanAnimal.Companion.AnimalInfo): LandscapeActor(oceanLife.view, checkNotNull(oceanLife.spriteTree.createDobForKey(name))) {
    /**
     * Always 0, so it adds nothing to the tick rotation.
     */
    protected val jumpPhase = 0f
    protected var jumpHeight = 0f
        private set

    init {
        jumpHeight = 1f
        setInteractive(true)
        isZOrderUpdateEnabled = true
        worldY = 0f
        // Picks direction 1 or 2 with even odds.
        direction = if (kotlin.random.Random.nextFloat() < 0.5) 1 else 2
        worldZ = RandomUtil.inRange(info.zRange)
        jumpHeight = RandomUtil.inRange(info.jumpHeightRange)
        autoSizeAndHitArea()
        val F = 8
        // The clip spans eight widths on each side and eight heights up to y = 0, so content drawn
        // below y = 0 is cut off.
        setClipRect(Rectangle(-width * F, -height * F, 2 * width * F, height * F))
        val q = PointF()
        DisplayObjectUtil.computeOutPoint(content, q)
        val divisor = q.x
        // The content's out point is scaled to 10 units, then by length times 1.5: an out point x
        // of 20 and length 4 give 0.5 × 4 × 1.5 = 3.
        val myScale = 10f / divisor
        val vScale = info.length * myScale * 1.5f
        scale = vScale
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateLight()
        // Paired with the removal in doStageRemoved, so a detached animal stops receiving context
        // changes.
        context.changeEvents.add(::onLandscapeContextChange)
    }

    override fun doStageRemoved() {
        context.changeEvents.remove(::onLandscapeContextChange)
        super.doStageRemoved()
    }

    override fun doTap(e: AbstractEvent) {

    }

    fun startJump() {
        runScript(JumpScript(this))
    }

    open fun randomizeScreenX() {
        screenX = RandomUtil.between(0f, landscapeView.width.toFloat())
    }

    private fun onLandscapeContextChange(event: DeltaEvent?) {
        // A null event throws here.
        checkNotNull(event)
        val delta = event.delta as LandscapeDelta
        if (delta.allChanged || delta.lightChanged) updateLight();

    }

    private fun updateLight() {
        // The color transform must be requested before the sky light is drawn into it, and applied
        // afterwards.
        val colorTransform = content.requestColorTransform()
        context.drawSkyDefault(colorTransform, worldZ)
        content.applyColorTransform()
    }

    companion object {
        data class AnimalInfo(
            val delay: Float,
            val zRange: FloatRange,
            val length: Int,
            val duration: Float,
            val angularDamping: Float,
            val jumpWidth: Float,
            val jumpHeightRange: FloatRange,
            val yBias: Float
        )
    }

    class JumpScript(private val animal: OceanAnimal) : ActorScript(animal) {
        private var startTime: Long = 0
        private var initialRotation = .0f
        /**
         * Stays -1 until doStart registers a wakepoint.
         */
        private var wakepointId = -1
        private val waterLayer = animal.oceanLife.water
        private val ripple = waterLayer.interactiveTouch
        private var durationScale = 1f

        override fun doFinish() {
            super.doFinish()
            ripple.unregisterWakepoint(wakepointId)
        }

        override fun doStart() {
            actor.content.rotation = initialRotation
            // Starts the content two heights below the clip line, so it is hidden until the first
            // tick.
            actor.content.y = actor.height * 2f
            startTime = getTimeMillis()
            wakepointId = ripple.registerWakepoint()
            val divider = Math.abs(animal.info.jumpWidth)
            val arcLength = MathUtil.parabolaArcLength(divider, animal.info.jumpWidth, animal.jumpHeight)
            // Longer or higher jumps get a longer arc and therefore last longer.
            durationScale = arcLength * 2f
        }

        override fun doTick(timer: Long) {
            val worldX = actor.worldX
            val L = getTimeMillis() - startTime
            // progress of the jump, from 0 at the start to 1 at the end
            val elapsed = (L * 0.001f / (animal.info.duration * durationScale * 0.25f))
            val c = 1 / (animal.info.jumpWidth * animal.info.jumpWidth)
            // Maps progress 0..1 to -1..1, so w runs 0, -1, 0 and the content peaks at -height ×
            // jumpHeight at mid-jump.
            val input = elapsed * 2f - 1f
            // Slope of the arc; it is zero at the top, so the tilt from atan there is 0.
            val v = c * 2f * input * animal.jumpHeight
            val w = input * input - 1f
            val x = w * actor.height
            val y = x * animal.jumpHeight
            actor.content.y = y
            actor.content.y += animal.info.yBias * actor.height
            actor.content.x = elapsed * actor.width * animal.info.jumpWidth
            val damping = v * animal.info.angularDamping
            val tilt = Math.atan(damping.toDouble()).toFloat()
            actor.content.rotation = tilt + animal.jumpPhase
            // move the actor to the content's position for a moment to touch the water there
            val relativeX = actor.content.x * actor.getDirectionSign()
            actor.worldX += relativeX
            val q = PointF(actor.getScreenX(), actor.getScreenY())
            // Screen coordinates are normalized to 0..1 of the view before being passed to the
            // ripple.
            q.x /= waterLayer.landscapeView.getWidth().toFloat()
            q.y /= waterLayer.landscapeView.getHeight().toFloat()
            ripple.onTouch(waterLayer, q, wakepointId)
            // Restores the saved worldX so the temporary shift never persists.
            actor.worldX = worldX
            if (elapsed > 1) {
                // finish triggers doFinish, which unregisters the wakepoint.
                finish()
                actor.exited()
            }

        }

    }



}
