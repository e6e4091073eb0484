/*
 * Moves an airplane actor across the landscape view each tick along its rotation angle. Its speed
 * is scaled by identityDistance / distance, and both speed and rotation speed ease toward their
 * targets by a fixed acceleration per millisecond. A first tap starts a single loop sequence of
 * one to three full turns with a higher target speed. tick counts finished turns by detecting when
 * the angle sweeps past the start angle. The context listener and tap listener are registered in
 * doAdded and removed in doRemoved, and the lighting is redrawn on add and on light changes.
 */
package yo.lib.gl.stage.landscape.parts.airplane

import app.landscape.region.context.LandscapeDelta
import app.landscape.LandscapeView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import app.timeline.TapListener
import rs.lib.mp.DirectionUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.math.AngleUtil
import rs.lib.mp.strings.RandomUtil
import rs.lib.mp.display.AbstractEvent
import rs.lib.mp.display.DisplayObjectContainer
import yo.lib.gl.stage.landscape.LandscapeActor

class Airplane(landscapeView: LandscapeView, mc: DisplayObjectContainer) : LandscapeActor(landscapeView, mc) {

    /**
     * Either IDLE or LOOP. While it is LOOP, the rotation speed eases toward rotationTargetSpeed
     * and the airplane cannot exit.
     */
    private var state = IDLE
    var speed = 0.05f
    var preferredSpeed = 0.05f
    var targetSpeed = 0.05f
    var acceleration = 0.0002f
    var rotationSpeed = 0f
    var rotationTargetSpeed = 0f
    var manualRotationSpeed = 5.0f
    private var loopCount: Int = 0
    var rotationAcceleration = 1.7453293e-6f
    var identityDistance = 1000f
    var identityScale = 0.5f
    private var startRotation = 0f
    private val tapListener = TapListener()
    /**
     * Set on the first tap, so each airplane loops at most once.
     */
    private var loopSeen = false

    private val handleTap = object : TapListener.TapHandler {
        override fun handle(e: AbstractEvent) {
            if (loopSeen) {
                return
            }
            loopSeen = true
            rotationTargetSpeed = 0.0026179939f
            rotationAcceleration = 1.7453293e-6f
            targetSpeed = speed * RandomUtil.range(3.5f, 5.0f)
            state = LOOP
            // The angle is normalized into the same 0..2π range that tick uses, so the crossing
            // test compares like with like.
            startRotation = ((rotation + 2 * Math.PI) % (2 * Math.PI)).toFloat()
            loopCount = 1
            // There is a 5% chance of three loops, a 15% chance of two (r from 0.05 to 0.2), and
            // otherwise one.
            val r = Math.random().toFloat()
            if (r < 0.05) {
                loopCount = 3
            } else if (r < 0.2) {
                loopCount = 2
            }
        }
    }

    init {
        // The shared counter gives each instance a distinct name.
        this.name = "airplane-" + (ourCounter++)
        mcDirection = 1
        distance = 1000f
        isInteractive = true
    }

    override fun setColor(color: Int) = getContainer().getChildByName("color").setColorLight(color)

    override fun doAdded() {
        super.doAdded()
        landscapeView.context.changeEvents.add(onLandscapeContextChange)
        tapListener.attach(this, handleTap)
        updateLight()
    }

    private fun updateLight() {
        // The sky color is drawn for a point 1000 units beyond the airplane's own distance.
        val distance = distance + 1000
        val cx = requestColorTransform()
        landscapeView.context.drawSky(cx, distance)
        applyColorTransform()
    }

    private val onLandscapeContextChange = object : LibEventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            e as DeltaEvent
            if (isDisposed()) return
            val delta = e.delta as LandscapeDelta
            if (delta.allChanged || delta.lightChanged) {
                updateLight()
            }
        }
    }

    override fun doRemoved() {
        landscapeView.context.changeEvents.remove(onLandscapeContextChange)
        tapListener.detach()
        super.doRemoved()
    }

    fun down() {
        rotation += manualRotationSpeed * DirectionUtil.sign(direction)
    }

    fun up() {
        rotation -= manualRotationSpeed * DirectionUtil.sign(direction)
    }

    override fun tick(dt: Long) {
        super.tick(dt)

        var looped = false
        if (rotationSpeed != 0f) {
            // The sign of direction flips the turning sense so the loop looks the same whichever
            // way the airplane faces.
            val ds = (-rotationSpeed * DirectionUtil.sign(direction) * dt).toFloat()
            val rotation0 = ((rotation + 2 * Math.PI) % (2 * Math.PI)).toFloat()
            var dr = ((rotation0 + ds + 2 * Math.PI) % (2 * Math.PI)).toFloat()
            // A turn has finished when startRotation lies in the arc swept this tick, or when it
            // lands exactly on it.
            looped = AngleUtil.isBetween(rotation0, dr, startRotation, ds < 0) || dr == startRotation
            // Passing the angle π during the last loop lowers the target rotation speed and
            // acceleration, so the final half-turn slows down.
            if (AngleUtil.isBetween(rotation0, dr, PI.toFloat(), ds < 0) || dr == PI.toFloat()) {
                if (loopCount == 1) {
                    rotationTargetSpeed = 0.0006981317f
                    rotationAcceleration = 1.0471975e-6f
                }
            }
            rotation = dr
        }

        if (state == LOOP) {
            if (rotationSpeed != rotationTargetSpeed) {
                val dv = if (rotationSpeed < rotationTargetSpeed) rotationAcceleration * dt else -rotationAcceleration * dt
                // The speed steps toward the target unless that step would reach or overshoot it,
                // in which case it snaps to the target. For example, from 0 toward 0.0026 with dt
                // 16, dv is about 2.8e-5, which is below the target, so it is added.
                if ((rotationTargetSpeed - (rotationSpeed + dv)) * dv > 0) {
                    rotationSpeed += dv
                } else {
                    rotationSpeed = rotationTargetSpeed
                }
            }
            if (looped) {
                loopCount--
                if (loopCount == 0) {
                    state = IDLE
                    rotationSpeed = 0f
                    rotationTargetSpeed = rotationSpeed
                } else {
                    // Half the time, the remaining final loop is flown 20% faster.
                    if (Math.random() < 0.5f) {
                        if (loopCount == 1) {
                            targetSpeed *= 1.2f
                        }
                    }
                }
            }
        }

        if (speed != targetSpeed) {
            val dv = if (speed < targetSpeed) acceleration * dt else -acceleration * dt
            if ((targetSpeed - (speed + dv)) * dv > 0) {
                speed += dv
            } else {
                speed = targetSpeed
            }
        }

        // At distance 1000 the factor is 1. At 2000 the on-screen movement is halved.
        val scaleFactor = identityDistance / distance

        var dr = rotation
        if (direction == 2) {
            dr += PI.toFloat()
        }

        // With rotation 0 and direction other than 2, dx is -speed * dt * scale, so the airplane
        // moves left.
        val dx = (-cos(dr.toDouble())).toFloat() * this.speed * dt * scaleFactor
        val dy = (-sin(dr.toDouble())).toFloat() * this.speed * dt * scaleFactor

        worldX += dx
        worldY += dy

        // The exit test checks the edge the airplane is heading toward, using its width as a
        // margin. It is skipped during a loop so the airplane is not removed mid-turn.
        if (dx < 0) {
            if (worldX + width < 0 && state != LOOP) {
                exited()
            }
        } else {
            if (worldX - width > landscapeView.width && state != LOOP) {
                exited()
            }
        }
    }

    companion object {
        private var ourCounter = 0
        var IDLE = 0
        var LOOP = 1
    }
}
