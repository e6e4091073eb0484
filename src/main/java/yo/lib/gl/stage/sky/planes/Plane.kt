/*
 * Animates one plane sprite flying in a straight line across a PlaneBox, positioned from
 * wall-clock time rather than counted frames. updateRoute stretches the entry/exit segment into a
 * route segment, and updateMotion places the plane at route start plus delta times a phase
 * computed from elapsed milliseconds, speed and route length. A repeating timer calls updateMotion
 * and disposes the plane once the phase reaches 1, which stops both timers, detaches the sprite
 * and notifies the box. A second, self-rearming timer blinks the red light, and updateLight tints
 * the body, trace and light from sun elevation and sky color.
 */
package yo.lib.gl.stage.sky.planes

import app.landscape.thunder.color.SkyColorRamp
import landscape.sky.classic.SkyModel
import kotlin.math.PI
import rs.lib.mp.Flags
import rs.lib.mp.color.AlphaColor
import rs.lib.mp.color.ColorTransformUtils
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.TextureRegion
import rs.lib.mp.display.TextureSprite
import rs.lib.mp.event.LibEvent
import rs.lib.mp.event.LibEventListener
import rs.lib.mp.geom.Segment
import rs.lib.mp.getTimeMillis
import rs.lib.mp.time.Timer

class Plane(private val box: PlaneBox) {
    val sprite: DisplayObjectContainer
    private var scale: Float = 1f

    /**
     * distance traveled per second.
     */
    private var speed: Float = 100f
    /**
     * A horizontal segment 200 long with angle 0, used until setEntryExitSegment replaces it.
     */
    private var entryExitSegment = Segment(0f, 0f, 200f, 0f)
    /**
     * Derived by updateRoute; getPhase divides by its length, so it needs a non-zero length for
     * the phase to be finite.
     */
    private val routeSegment = Segment(0f, 0f, 0f, 0f)
    lateinit var plane: DisplayObjectContainer
    lateinit var redLightImage: TextureSprite
    lateinit var trace: TextureSprite
    /**
     * Body sprite.
     * That is a target for colorizing.
     */
    lateinit var body: TextureSprite
    private val tempAlphaColor = AlphaColor()
    private val blinkTimer = Timer(1)

    /**
     * the moment plane has been added.
     */
    private var startTimeMs: Long = getTimeMillis()
    /**
     * The tick period is 40 ms divided by Flags.scale and then truncated; for example, a scale of
     * 2 gives 20 ms.
     */
    private val timer = Timer((40 / Flags.scale).toLong())
    private val tick = object : LibEventListener<LibEvent> {
        override fun onEvent(e: LibEvent) {
            updateMotion()
            // A phase of 1 or more means the route is finished; dispose removes this listener, so
            // ticking stops.
            if (getPhase() >= 1) {
                dispose()
            }
        }
    }

    private val tickBlink = object : LibEventListener<LibEvent> {
        override fun onEvent(e: LibEvent) {
            redLightImage.visible = !redLightImage.visible
            // The light stays on for 400 ms and off for 1000 ms, each multiplied by Flags.scale,
            // and the timer is rearmed with the new delay on every toggle.
            blinkTimer.delay = ((if (redLightImage.visible) 400 else 1000) * Flags.scale).toLong()
            blinkTimer.reset()
            blinkTimer.start()
        }
    }

    /**
     * The sprites must exist before updateRoute, which reads the body and trace widths. The blink
     * timer is only subscribed here; updateLight starts it, and only when the light is visible.
     */
    init {
        sprite = createSprite()
        timer.event.add(tick)
        timer.start()

        blinkTimer.event.add(tickBlink)

        updateRoute()
        box.planeAdded(this)
        updateMotion()
        updateLight()
    }

    private fun createSprite(): DisplayObjectContainer {
        val result = DisplayObjectContainer()
        result.name = "plane" + box.nextPlaneIndex
        plane = DisplayObjectContainer()
        plane.name = "plane"
        result.addChild(plane)

        val atlas = box.classicSky.atlas

        var region = atlas.getTextureRegion("plane1") as TextureRegion
        var sprite = TextureSprite(region)
        val originWidth = 15f
        // This scale fits the body texture to 15 units wide; a 30-wide texture gives 0.5. It
        // shadows the scale field.
        var scale = 1f * originWidth / sprite.width
        body = sprite
        sprite.pivotX = 3.3f
        sprite.pivotY = 14.5f
        plane.addChild(sprite)
        sprite.scaleX = scale
        sprite.scaleY = scale

        region = atlas.getTextureRegion("plane_red_light") as TextureRegion
        sprite = TextureSprite(region)
        redLightImage = sprite
        val redLightScale = 4f
        // The light offsets are in unscaled texture units, multiplied by the body scale so the
        // light keeps its spot on the body.
        sprite.x = 18.7f * scale
        sprite.y = 7.8f * scale
        sprite.pivotX = sprite.width / 2
        sprite.pivotY = sprite.height / 2
        plane.addChild(sprite)
        // The light ends up 4 times the body scale, so a body scale of 0.5 gives a light scale of
        // 2.
        scale *= redLightScale
        sprite.scaleX = scale
        sprite.scaleY = scale

        region = atlas.getTextureRegion("plane_trace_1") as TextureRegion
        sprite = TextureSprite(region)
        trace = sprite
        sprite.x = 0f
        sprite.y = trace.height / 2
        // Rotating by -π points the trace backwards, opposite to the direction of flight.
        sprite.rotation = (-Math.PI).toFloat()
        plane.addChild(sprite)

        return result
    }

    private fun updateMotion() {
        val phase = getPhase()
        val plane = plane
        // Normalizes the heading into 0 to 360 degrees, so -30 becomes 330.
        val angle = (360 + entryExitSegment.angle) % 360
        plane.scaleX = scale
        plane.scaleY = scale
        // A heading in this range points leftward, so flipping Y keeps the plane upright after the
        // rotation.
        if (angle > 90 && angle < 270) {
            // make upside-down
            plane.scaleY = -plane.scaleY
        }
        plane.x = routeSegment.start.x + routeSegment.deltaX * phase
        plane.y = routeSegment.start.y + routeSegment.deltaY * phase
        plane.rotation = (angle * PI / 180).toFloat()
    }

    private fun updateRoute() {
        // The start is pulled back along the unit direction by the body's scaled width. For a
        // horizontal segment from 0 to 200 and an offset of 15, the start lands at x = -15.
        val offset = body.width * plane.scaleX
        val dx = entryExitSegment.deltaX
        val dy = entryExitSegment.deltaY
        val len = entryExitSegment.length
        // A zero-length segment leaves routeSegment unchanged, which avoids dividing by zero.
        if (len == 0f) return
        routeSegment.setStart(entryExitSegment.start.x - offset * dx / len, entryExitSegment.start.y - offset * dy / len)

        val lenFly = trace.width * plane.scaleX
        // The end is pushed past the exit by the trace's scaled width; with lenFly = 40 the end
        // lands at x = 240.
        routeSegment.setEnd(entryExitSegment.end.x + dx * lenFly / len, entryExitSegment.end.y + dy * lenFly / len)
    }

    fun dispose() {
        timer.event.remove(tick)
        timer.stop()

        blinkTimer.event.remove(tickBlink)
        blinkTimer.stop()

        val sprite = sprite
        // The sprite is removed only while the box is still its parent.
        if (sprite.parent == box) {
            box.removeChild(sprite)
        }
        box.planeRemoved(this)
    }

    /**
     * Computes fly duration dive segment length and flight speed in pixels per second
     */
    fun getFlightPeriodMs(): Float {
        if (speed == 0f) return Float.NaN
        // A route of 255 at speed 100 takes 2550 ms.
        return routeSegment.length / speed * 1000
    }

    /**
     * phase is a factor along line segment from 0 to 1
     */
    fun getPhase(): Float {
        if (speed == 0f) {
            return 0f
        }
        // Elapsed seconds, divided by Flags.scale, times speed over route length. With 1275 ms
        // elapsed, Flags.scale 1, speed 100 and length 255, the phase is 0.5.
        return (System.currentTimeMillis() - startTimeMs) / Flags.scale / 1000f * speed / routeSegment.length
    }

    fun setEntryExitSegment(s: Segment) {
        entryExitSegment = s
        updateRoute()
        updateMotion()
    }

    fun setPhase(value: Float) {
        // This is the inverse of getPhase: it backdates startTimeMs so that getPhase returns
        // value. For 0.5 on a 2550 ms route, it backdates by 1275 ms.
        val totalMs = (value * (routeSegment.length / speed * 1000) * Flags.scale).toLong()
        startTimeMs = System.currentTimeMillis() - totalMs
        updateMotion()
    }

    fun setPlaneScale(value: Float) {
        scale = value
        updateRoute()
        updateMotion()
    }

    fun setPlay(value: Boolean) {
        // This only pauses the tick. Because the phase comes from wall-clock time, the position
        // jumps ahead when play resumes.
        if (timer.isRunning == value) return
        timer.isRunning = value
    }

    fun setSpeed(value: Float) {
        // Elapsed time is multiplied by the new speed, so changing speed mid-flight moves the
        // phase at once.
        speed = value
    }

    fun updateLight() {
        val skyData = box.skyModel
        // The elevation is shifted by 5 for both the color lookup and the night test, so the light
        // shows only once the elevation is below -5.
        val height = skyData.getSunElevation() + 5.0
        val sunColor = SkyColorRamp.instance.get(height.toFloat())
        val boxC = box.y + box.height / 2
        // Samples the sky color at the box's vertical center.
        val skyC = box.skyModel.renderer.getAlphaColorOrThrow(boxC.toFloat(), tempAlphaColor)
        val visible = height < 0
        // A fully transparent sky sample gives 0; otherwise the color's alpha is replaced by the
        // overcast alpha.
        val colorAlpha = if (skyC.alpha == 0f) 0 else ColorUtils.withAlpha(skyC.color, SkyModel.computeOvercastAlpha(skyC.alpha))
        val stage = checkNotNull(box.stage)
        val v = stage.v
        // The body is tinted at full strength at night and at 0.3 otherwise, while the trace
        // always uses 0.5.
        ColorTransformUtils.tint(v, sunColor, colorAlpha, if (visible) 1f else 0.3f)
        body.colorTransform = v
        ColorTransformUtils.tint(v, sunColor, colorAlpha, 0.5f)
        trace.colorTransform = v
        redLightImage.visible = visible
        // Blinking runs only while the light is visible.
        blinkTimer.isRunning = visible
        if (visible) {
            ColorTransformUtils.tint(v, 0xFFFFFF, colorAlpha)
            redLightImage.colorTransform = v
        }
    }

}
