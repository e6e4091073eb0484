/*
 * Simulates a ripple height field on the GPU and turns it into a normal map for the water surface.
 * Callers register wakepoints, pass in touches that are projected from screen space onto the
 * texture along a ray from a fixed origin, and call update each frame. update runs the liquid
 * shader from one of two simulation textures into the other, alternating each step. It then
 * derives normals from the texture just written into the third texture, which normalTexture
 * exposes. init must run before any other method, because the renderer, framebuffer, shaders and
 * textures are lateinit.
 */
package yo.lib.gl.effects.water.real

import app.framebuffer.GlFramebuffer
import app.texture.BaseTexture
import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.display.PointF
import rs.lib.mp.display.Rectangle
import rs.lib.mp.shader.ShaderProgram
import rs.lib.mp.gl.core.Vector2
import rs.lib.mp.gl.core.Vector3
import rs.lib.mp.gl.core.Vector4
import rs.lib.mp.strings.MathUtil
import rs.lib.mp.render.ScreenQuad
import kotlin.math.min
import kotlin.math.sqrt

class InteractiveRipple {

    enum class Type {
        RAIN,
        TOUCH
    }

    companion object {
        private const val INTERACTIVE_TIME_SPEED = 80f
        private const val DEFAULT_COORDS = -100f
        private const val ORI_Z = 3f
        private const val HORIZONTAL_STRETCH = 0.5f
    }

    private lateinit var renderer: GlStageRenderer

    private lateinit var type: Type
    private lateinit var fbo: GlFramebuffer

    private val quad = ScreenQuad()

    private var size = 256

    private lateinit var interactiveShaders: Array<ShaderProgram>
    private lateinit var interactiveData: Array<BaseTexture>

    private val wakePoints: MutableMap<Int, Vector4> = LinkedHashMap()
    private var nextWakepointID = 0
    private var currentWakepoint = 0
    private var clampedCoords = false
    var rainIntensity = DEFAULT_COORDS
    var scale = 1f
    var offset = Vector2(0f)

    private var step = 0
    var speed = 1f
    var damping = 0.98f

    val normalTexture: BaseTexture
        get() = interactiveData[2]

    /**
     * Casts the ray for screen direction (0, -1), rotated by water.rot, from the same origin that
     * touches use. It returns an offset whose x is fixed at 0.5 and whose y is 1 plus the ray's x
     * displacement at ratio orig.z / dir.z, multiplied by scale.
     */
    fun getBestTextureOffset(water: WaterLayer): Vector2 {
        val dir = Vector3(0f, -1f, water.params2[0])
        dir.rotateBy(dir.toQuaternion() * water.rot)

        val orig = Vector3(0f, water.params[0], -ORI_Z)
        dir.normalize()
        val ratio = orig.z / dir.z
        val ret = Vector2(0.5f, 1 + (orig.x - dir.x * ratio) * scale)
        return ret
    }

    /**
     * Maps a touch given in 0..1 screen units to ripple texture coordinates, or to
     * (DEFAULT_COORDS, DEFAULT_COORDS) when it misses. Screen coordinates first become -1..1, so
     * (0.5, 0.5) becomes (0, 0). x is then widened by resolution[2] times HORIZONTAL_STRETCH
     * before the ray is rotated.
     */
    private fun convertTouchToTexCoords(water: WaterLayer, _position: PointF): Vector2 {

        var position = Vector2(_position.x * 2f - 1f, _position.y * 2f - 1f)
        position.x *= water.resolution[2] * HORIZONTAL_STRETCH

        // Rotate the direction ray
        val dir = Vector3(position.x, -position.y, water.params2[0])
        dir.rotateBy(dir.toQuaternion() * water.rot)

        // Calculate the origin of the ray
        val orig = Vector3(0f, water.params[0], -ORI_Z)
        dir.normalize()

        val ratio = orig.z / dir.z
        // A positive ratio means dir.z has the same sign as orig.z, so the ray does not head
        // toward the surface and the touch is reported off-texture.
        if (ratio > 0) return Vector2(DEFAULT_COORDS)
        position = (orig.toVector2()  + dir.toVector2() * ratio) * -scale
        position.x -= this.offset.x - 1f
        position.y += this.offset.y

        // Clamped textures reject points outside 0..1, so no ripple appears there; unclamped ones
        // wrap the point back into the unit range.
        if (clampedCoords) {
            if (position.x < 0 || position.x > 1 ||
                position.y < 0 || position.y > 1)
                return Vector2(DEFAULT_COORDS)
        } else {
            position.x = MathUtil.wrap(position.x, 1f)
            position.y = MathUtil.wrap(position.y, 1f)
        }

        return position
    }

    fun dispose() {
        renderer.drawState.disposeShader(interactiveShaders[0])
        renderer.drawState.disposeShader(interactiveShaders[1])
        renderer.drawState.disposeShader(interactiveShaders[2])
        interactiveData[0].release()
        interactiveData[1].release()
        interactiveData[2].release()
    }

    /**
     * Must be called once before update, onTouch, dispose or normalTexture. The shader property
     * TOUCH or RAIN selects the shader variant, and type also decides whether update uploads
     * wakepoints.
     */
    fun init(renderer: GlStageRenderer, fbo: GlFramebuffer, size: Int, clampedCoords: Boolean, type: Type) {
        this.renderer = renderer
        this.fbo = fbo
        this.size = size
        this.clampedCoords = clampedCoords
        this.type = type

        val props = setOf(if (type == Type.TOUCH) "TOUCH" else "RAIN")

        interactiveShaders = arrayOf(
            renderer.drawState.loadShader(renderer, "water/shaders/interactive_spring.glsl", props),
            renderer.drawState.loadShader(renderer, "water/shaders/interactive_liquid.glsl", props),
            renderer.drawState.loadShader(renderer, "water/shaders/interactive_normals.glsl", props)
        )

        // Two simulation buffers used in turn, plus the normal map
        val wrapFlag = if (clampedCoords) 0 else 32
        // The two simulation textures share one format. The flag 32 is added only when coordinates
        // are not clamped, which is the same case in which convertTouchToTexCoords wraps points
        // instead of rejecting them.
        interactiveData = arrayOf(
            BaseTexture(renderer.ticker, size, size, 2, wrapFlag or 2, 2),
            BaseTexture(renderer.ticker, size, size, 2, wrapFlag or 2, 2),
            BaseTexture(renderer.ticker, size, size, 4, wrapFlag or 16, 0)
        )
    }

    /**
     * Round-robin pick of a wakepoint that has moved. The search starts one past the last returned
     * index, walks to the end of the insertion-ordered map, then wraps to the start. With three
     * wakepoints and currentWakepoint 0, indices 1, 2 and then 0 are tried. The map must not be
     * empty, because of the modulo by its size.
     */
    fun getNextWakepoint(): Vector4 {
        var ret = Vector4(DEFAULT_COORDS)
        var a = -1
        currentWakepoint = (currentWakepoint + 1) % wakePoints.size

        var i = 0
        for (wp in wakePoints) {
            if (i >= currentWakepoint && wp.value.position != wp.value.previous) {
                ret = wp.value
                a = i
                break
            }
            i++
        }

        if (a == -1) {
            i = 0
            for (wp in wakePoints) {
                if (i < currentWakepoint && wp.value.position != wp.value.previous) {
                    ret = wp.value
                    a = i
                    break
                }
                i++
            }
        }

        // The copy keeps the old previous value, so the caller gets the segment just travelled.
        // previous then catches up to position so the same movement is not reported again. When
        // nothing moved, a is -1, and the next search starts at index 0.
        val result = ret.copy()
        currentWakepoint = a
        ret.previous = ret.position
        return result
    }

    /**
     * Ignores unregistered or negative pointer ids and layers that are not yet initialized.
     */
    fun onTouch(water: WaterLayer, p: PointF, touchPointerId: Int) {
        if (!wakePoints.containsKey(touchPointerId) || touchPointerId < 0 || !water.isInitialized) return
        val pos = convertTouchToTexCoords(water, p)

        val wp = wakePoints[touchPointerId]!!
        // A wakepoint still equal to the default has never been touched. previous is set to the
        // same point so that no segment is drawn from the off-texture default. time advances by 2
        // / size, e.g. 2 / 256.
        if (wp == Vector4(DEFAULT_COORDS)) {
            wp.position = pos
            wp.previous = pos
            wp.time = wp.time + 2 / size.toFloat()
        } else
            wp.position = pos
    }

    /**
     * Each call advances one step. step1 is the texture read and step2 the texture written, so
     * their roles swap every frame.
     */
    fun update(dt: Float, time: Float) {
        val step1 = step % 2
        val step2 = (step + 1) % 2

        // Capped at 1: with speed 1, dt 0.01 gives 0.8, while dt 0.016 gives 1.28, which becomes
        // 1.
        var simulationSpeed = min(INTERACTIVE_TIME_SPEED * dt * speed, 1f)

        fbo.setSize(size, size)

        interactiveShaders[1].useProgram()
        interactiveShaders[1].setVector4("params0", floatArrayOf(size.toFloat(), size.toFloat(), time, rainIntensity), 1)
        if (type == Type.TOUCH) {
            if (wakePoints.isNotEmpty()) {
                val w = Vector4(size.toFloat())
                // Two wakepoints are sent per frame, converted from texture units to pixels by
                // multiplying with size.
                val touch0 = getNextWakepoint() * w
                val touch1 = getNextWakepoint() * w

                interactiveShaders[1].setVector4("touch0", touch0.toFloatArray(), 1)
                interactiveShaders[1].setVector4("touch1", touch1.toFloatArray(), 1)
            } else {
                val wp = Vector4(DEFAULT_COORDS)
                interactiveShaders[1].setVector4("touch0", wp.toFloatArray(), 1)
                interactiveShaders[1].setVector4("touch1", wp.toFloatArray(), 1)
            }
        }
        interactiveShaders[1].setVector4("dt", floatArrayOf(simulationSpeed, sqrt(simulationSpeed), damping, 0f), 1)
        // Only the first step tells the shader to initialise the field instead of reading the
        // previous one.
        interactiveShaders[1].setInt("is_init", if (step == 0) 1 else 0)
        fbo.enable()
        fbo.attach(0, interactiveData[step2], true)
        interactiveData[step1].bind(0)

        quad.draw(Rectangle(-1f, -1f, 2f, 2f), Rectangle(0f, 0f, 1f, 1f))
        fbo.disable()

        // Normals are built from step2, the texture written just above, so this pass must follow
        // the simulation pass.
        interactiveShaders[2].useProgram()
        interactiveShaders[2].setVector2("resolution", floatArrayOf(size.toFloat(), size.toFloat()), 1)
        fbo.enable()
        fbo.attach(0, interactiveData[2], true)
        interactiveData[step2].bind(1)
        quad.draw(Rectangle(-1f, -1f, 2f, 2f), Rectangle(0f, 0f, 1f, 1f))
        fbo.disable()

        interactiveData[2].requestMipmapsGeneration()

        step++
    }

    /**
     * Ids only grow and are not reused after unregisterWakepoint. A new wakepoint starts at the
     * default value, which onTouch treats as untouched.
     */
    fun registerWakepoint(): Int {
        val (first, second) = Pair(nextWakepointID, Vector4(DEFAULT_COORDS))
        wakePoints[first] = second
        nextWakepointID++
        return first
    }

    fun unregisterWakepoint(singleTouchPointerID: Int) {
        wakePoints.remove(singleTouchPointerID)
    }
}
