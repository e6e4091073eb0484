/*
 * Renders photoLand's container into an offscreen texture, renderTexture, through a framebuffer
 * sized to photoLand's view. The constructor builds the texture, the framebuffer and a
 * pixel-to-clip projection. Each doRender binds the framebuffer and clears it to green. It then
 * swaps in its own projection and an inverted container transform, renders the container, restores
 * the stage renderer's projection and unbinds.
 */
package yo.lib.gl.stage.landscape.photo

import android.opengl.GLES20

import app.framebuffer.GlFramebuffer
import app.texture.BaseTexture

import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.display.GlDisplayObject
import rs.lib.mp.display.Matrices

import yo.lib.gl.stage.landscape.LandPart

class DummyTexturedDob(val photoLand: LandPart) : GlDisplayObject() {
    val renderTexture: BaseTexture

    private var isRendering = false
	private var fbo: GlFramebuffer? = null
	private var projection: FloatArray = Matrices.INSTANCE.createIdentity4x4()
	private val contextTransform = Matrices.INSTANCE.createIdentity3x3()

	init {
		val stage = checkNotNull(photoLand.stage)
		val renderer = stage.renderer as GlStageRenderer
		val textureManager = renderer.ticker
		val w = photoLand.view.width
		val h = photoLand.view.height
		renderTexture = BaseTexture(textureManager, w, h, 4, 2, 0)
		renderTexture.resize(w, h)
		if (fbo == null) {
			fbo = GlFramebuffer(renderer, w, h)
			fbo?.unbind()
		} else {
			fbo?.resize(w, h)
		}

		// Maps pixels to clip space with y flipped. For w = 800, x 0 becomes -1, 400 becomes 0 and
		// 800 becomes 1; y 0 becomes 1 and h becomes -1.
		val m = projection
		m[0] = 2f / w
		m[5] = -(2f / h)
		m[12] = -1f
		m[13] = 1f
	}

	override fun doInit() {}
	override fun doRender(transform: FloatArray) {

		// Guards against reentry while renderer.render is drawing the container.
		if (isRendering) return
		isRendering = true
		val fbo = checkNotNull(fbo)
		fbo.bind()
		fbo.attachTexture(0, renderTexture, true)
		fbo.checkStatus("DummyTexturedDob.doRender()")
		GLES20.glClearColor(0f, 1f, 0f, 1f)
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

		renderer.startUpdating()
		val stage = stage
		val renderer = stage!!.renderer as GlStageRenderer
		val save = renderer.getProjectionMatrix()
		// The projection is rebuilt from renderTexture's current size, not the size used in the
		// constructor.
		projection = Matrices.INSTANCE.createIdentity4x4()
		projection[0] = 2f / renderTexture.width
		projection[5] = -(2f / renderTexture.height)
		projection[12] = -1f
		projection[13] = 1f
		renderer.setProjectionMatrix(projection)
		val renderContainer = photoLand.container
		val transform = renderContainer.worldTransform
		// Inverting the container's world transform cancels its placement, so it draws at the
		// texture's origin.
		Matrices.INSTANCE.invert2d(transform, contextTransform)
        renderer.buffer = contextTransform
		renderer.clipRect = null
		renderer.render(renderContainer)
		renderer.buffer = null
		renderer.clipRect = null

		renderer.stopUpdating()
		// Restores the projection saved above, so later stage drawing is unaffected.
		renderer.setProjectionMatrix(save)


		isRendering = false
		fbo.unbind() // return to default buffer
	}


}
