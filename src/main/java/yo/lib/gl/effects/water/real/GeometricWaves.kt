/*
 * Renders a 256x256 wave data texture each frame by drawing a full-screen quad with the geo waves
 * shader into a framebuffer, fed by two neighbouring frames of a 64-image animation. init must run
 * first because it stores the renderer and framebuffer and creates both textures, and
 * recompileShaders must run before update, which uses the shader. loadAnimationData starts the
 * image loads and counts them down, and until that count reaches zero getDataTexture returns the
 * 1x1 placeholder instead. dispose drops the load tasks and resets the count.
 */
package yo.lib.gl.effects.water.real

import android.opengl.GLES20
import java.nio.ByteBuffer
import app.framebuffer.GlFramebuffer
import app.texture.BaseTexture
import app.texture.BitmapTextureLoadTask
import rs.lib.mp.display.Rectangle
import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.device.TextureManager as GlTextureManager
import rs.lib.mp.render.ScreenQuad as Quad
import rs.lib.mp.gl.core.Vector4 as CategoryItemsViewModel
import rs.lib.mp.shader.ShaderProgram

class GeometricWaves {
    private val quad = Quad()

    private lateinit var renderer: GlStageRenderer
    private lateinit var fbo: GlFramebuffer

    private var isInitialized = false
    private lateinit var geoWavesShader: ShaderProgram
    private lateinit var geoWavesData: BaseTexture
    private lateinit var emptyData: BaseTexture

    private val geoWavesAnimation = arrayOfNulls<BitmapTextureLoadTask>(NUM_GEO_TEXTURES)
    /**
     * Loads still pending. Each successful finish callback subtracts one, so zero means every
     * frame is ready. A cancelled or failed load never subtracts, so isLoaded stays false.
     */
    internal var animationLoadCounter = NUM_GEO_TEXTURES

    fun dispose(disposeTextures: Boolean) {
        if (disposeTextures) {
            val ds = renderer.getDrawState()
            ds.releaseShader(geoWavesShader)

            geoWavesData.release()
            emptyData.release()
        }
        for (i in geoWavesAnimation.indices) {
            geoWavesAnimation[i]?.dispose()
            geoWavesAnimation[i] = null
        }
        animationLoadCounter = NUM_GEO_TEXTURES
    }

    /**
     * Callers get the 1x1 placeholder while frames are loading, never the unwritten target.
     */
    fun getDataTexture() = if (isLoaded()) geoWavesData else emptyData

    fun init(renderer: GlStageRenderer, fbo: GlFramebuffer) {
        this.renderer = renderer
        this.fbo = fbo

        geoWavesData = BaseTexture(renderer.textureManager, 256, 256, 4, 42, 0)
        // 1x1 placeholder texture used until the animation frames are loaded
        val data = ByteBuffer.allocate(4)
        data.putInt(0x7F7FFF7F)
        data.rewind()
        emptyData = BaseTexture(renderer.textureManager, 1, 1, 4, data, 1)
    }

    fun isLoaded() = animationLoadCounter == 0

    fun loadAnimationData(renderer: GlStageRenderer, path: String) {
        // Resetting first keeps isLoaded false until this batch's loads report in.
        animationLoadCounter = NUM_GEO_TEXTURES
        for (i in geoWavesAnimation.indices) {
            val task = (renderer.textureManager as GlTextureManager).loadTexture(
                path + "/anim" + i + ".png",
                34
            )
            task.setOnFinishCallbackFun {
                if (task.isCancelled || task.error != null) {
                    return@setOnFinishCallbackFun
                }
                animationLoadCounter -= 1
            }

            geoWavesAnimation[i] = task
        }
    }

    fun recompileShaders(macros: Set<String>) {
        // The first call loads the shader from its file, and later calls recompile that same
        // program with the new macros.
        if (isInitialized) {
            geoWavesShader.compile(macros)
        } else {
            val ds = renderer.getDrawState()
            geoWavesShader = ds.loadShader(renderer, "water/shaders/geo_waves.glsl", macros)
            isInitialized = true
        }
    }

    fun update(params3: FloatArray, time: Float, windOffset: CategoryItemsViewModel) {
        // Example: time 1.01 gives geoTime 129.28, so index is 129 % 64 = 1, index2 is 2 and
        // geoFrameTime is about 0.28. The last frame wraps to frame 0.
        val geoTime = time * GEO_WAVE_RESOLUTION
        val index = Math.floor(geoTime.toDouble()).toFloat().toInt() % NUM_GEO_TEXTURES
        val index2 = (index + 1) % NUM_GEO_TEXTURES
        val geoFrameTime = geoTime - Math.floor(geoTime.toDouble()).toFloat()

        val shader = geoWavesShader
        shader.useProgram()
        shader.setFloat("geo_frame_time", geoFrameTime)
        shader.setVector4("params3", params3, 1)
        shader.setVector4("offset", windOffset.toArray(), 1)

        // Frames are bound to units 0 and 1 only once all have loaded.
        if (isLoaded()) {
            val tex1 = geoWavesAnimation[index]?.bitmapTexture ?: throw NullPointerException("null cannot be cast to non-null type rs.lib.android.pixi.Texture")
            val tex2 =
                geoWavesAnimation[index2]?.bitmapTexture ?: throw NullPointerException("null cannot be cast to non-null type rs.lib.android.pixi.Texture")
            tex1.bind(0)
            tex2.bind(1)
        }
        // Blend and scissor are off so the quad, spanning clip space -1..1 with texture
        // coordinates 0..1, overwrites every texel. Mipmaps are then rebuilt from the new
        // contents.
        fbo.resize(geoWavesData.width, geoWavesData.height)
        fbo.bind()
        fbo.attachTexture(0, geoWavesData, true)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        quad.draw(Rectangle(-1f, -1f, 2f, 2f), Rectangle(0f, 0f, 1f, 1f))
        fbo.unbind()
        geoWavesData.requestMipmapsGeneration()
    }

    companion object {
        private const val GEO_WAVE_RESOLUTION = 128
        private const val NUM_GEO_TEXTURES = 64
    }
}
