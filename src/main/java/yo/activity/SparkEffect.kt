/*
 * Animates a box of twinkling sprites: start subscribes to the landscape timeline, and each tick
 * advances every child's phase, kept in its data field as a Float from 0 to 1, and maps it to a
 * triangular alpha and scale. When a phase passes 1 the sprite moves to a random spot, or is
 * removed if less than one cycle of timer remains. New sprites are added one per spawn countdown
 * up to maxSparks. finish unsubscribes and, by default, detaches the box; leaving the stage while
 * running calls it.
 */
package yo.activity

import app.core.textures.CoreView
import app.landscape.region.context.LandscapeContext
import rs.lib.mp.Logger
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.TextureSprite
import rs.lib.mp.layout.box.Box
import rs.lib.mp.time.Ticker
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import kotlin.math.abs

class SparkEffect(val landscapeContext: LandscapeContext) : Box() {
    /**
     * Assigned in start; calling finish before start throws because it reads this.
     */
    private lateinit var ticker: Ticker

    var maxAlpha = 0.45f

    var maxSparks = 10
    lateinit var sparkSymbol: String

    var scaleMin = 3f
    var scaleMax = 7f

    var spawnIntervalMs = 1000L

    /**
     * if set to -1, play infinitely.
     */
    var timerStart = -1L
    var cycleMs = 3000L

    /**
     * Remaining play time in ms, copied from timerStart in start; -1 means no end.
     */
    private var timerLeft = -1L
    private var running = false
    private var removeOnFinish = true
    /**
     * Countdown in ms to the next spawn; -1 means not armed.
     */
    private var spawnTimer = -1L

    override fun doStageRemoved() {
        super.doStageRemoved()
        if (running) {
            finish()
        }
    }

    fun finish() {
        running = false
        ticker.tickEvent.removeEventListener(tickListener)
        if (removeOnFinish) {
            parent?.removeChild(this)
        }
    }

    fun start() {
        running = true
        timerLeft = timerStart
        // Throws if the box is not on a stage yet.
        checkNotNull(stage).let {
            ticker = landscapeContext.timeline
            ticker.tickEvent.addEventListener(tickListener)
            if (children.size < maxSparks) {
                addSpark()
            }
        }
    }

    private val tickListener = LibEventListener<LibEvent> {
        var dt = landscapeContext.timeline.deltaMs
        // A gap over 100 ms counts as 100 ms, so a phase advances at most 100/cycleMs per tick,
        // which is 1/30 with the default 3000.
        if (dt > 100L) {
            dt = 100L
        }

        var killList = ArrayList<DisplayObject>()
        for (c in children) {
            var value = c.data as Float
            value += dt.toFloat()/cycleMs
            if (value > 1) {
                value = 0f
                // With a timer running, a sprite whose cycle ends when less than cycleMs remains
                // is removed instead of restarting.
                if (timerLeft != -1L && timerLeft < cycleMs) {
                    killList.add(c)
                    continue
                }
                randomizePosition(c as TextureSprite)
            }
            c.data = value

            // transform to triangle function:
            // 0 at 0, 1 at 0.5, 0 at 1
            value = 1f - abs(value - 0.5f) * 2f

            // Example with the defaults: phase 0.25 gives value 0.5, alpha 0.225 and scale 5.
            val alpha = value * maxAlpha
            val scale = scaleMin + (scaleMax - scaleMin) * value
            c.scaleX = scale
            c.scaleY = scale
            c.alpha = alpha

        }

        // Removal happens after the loop, which iterates over children.
        for( c in killList) {
            removeChild(c)
        }

        // Spawning stops once less than one cycle of timer is left; with the defaults the spawn
        // countdown is 1000/10 = 100 ms.
        if (children.size < maxSparks && (timerLeft == -1L || cycleMs < timerLeft)) {
            if (spawnTimer == -1L) {
                spawnTimer = spawnIntervalMs/maxSparks
            }
            if (spawnTimer != -1L) {
                spawnTimer -= dt
                if (spawnTimer < 0L) {
                    spawnTimer = -1L
                    addSpark()
                }
            }
        }

        if (timerLeft != -1L) {
            timerLeft -= dt
            if (timerLeft <= 0L) {
                finish()
            }
        }
    }

    private fun randomizePosition(c: TextureSprite) {
        // The x offset is half the sprite width plus a random share of the width left over; y is
        // anywhere over the box height.
        c.x = (c.width/2 + (width - c.width) * Math.random()).toFloat()
        c.y = (height * Math.random()).toFloat()
    }

    private fun addSpark() {
        // Builds the sprite by sparkSymbol from this thread's core sprite tree; throws if that
        // tree is not loaded.
        val parent = CoreView.getThreadInstance().coreTexturesRepo.spriteTreeTask.spriteTree ?: throw IllegalStateException("Required value was null.")
        val c = parent.buildDobForKey(sparkSymbol) as TextureSprite
        c.setColor(0xffffff)
        c.pivotX = c.width/2f
        c.pivotY = c.width/2f
        // Uses this box's own scale until the first tick replaces it.
        c.scaleX = scale
        c.scaleY = scale
        randomizePosition(c)
        // Phase 0 with alpha 0, so the sprite fades in from invisible.
        c.data = 0f
        c.alpha = 0f
        addChild(c)
        Logger.log("spark added, count=" + children.size)
    }
}
