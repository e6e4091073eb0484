/*
 * Draws the stage by walking its display tree depth first and batching each Quad and TextureSprite
 * into one shared vertex array. That array is drawn as a single indexed call whenever the texture,
 * blend mode, filtering or clip changes, or when 2048 quads are queued. Other GL objects and
 * screen-texture objects flush the pending batch and then draw themselves, which keeps painter's
 * order. When an outside node sets renderer.buffer or renderer.clipRect, every queued vertex is
 * pre-transformed by that buffer and clipped by that rect instead of the object's own. A shader
 * must be made active through useShader before any flush, and drawFrame does this first.
 */
package sprite.render

import android.opengl.GLES20
import rs.lib.mp.Logger
import app.texture.BaseTexture
import rs.lib.mp.CrashReporter
import rs.lib.mp.device.GlStageRenderer
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.GlDisplayObject
import rs.lib.mp.display.Quad
import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.ScreenTextureObject
import rs.lib.mp.display.TextureSprite
import rs.lib.mp.shader.ShaderProgram
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import kotlin.math.roundToInt

class SpriteBatchRenderer(private val renderer: GlStageRenderer) {
    companion object {
    }

    /**
     * Batch state: the texture, clip, blend mode and filtering of the quads queued since the last
     * flush; a new quad that differs in any of them forces a flush first.
     */
    private var currentTexture: BaseTexture? = null
    private var currentClip: Rectangle? = null
    private var activeMask: DisplayObject? = null
    private var shader: ShaderProgram? = null
    private var discardShader: ShaderProgram? = null
    private var activeShader: ShaderProgram? = null
    private var lastDrawCalls = 0
    private var drawCalls = 0
    private var lastSpriteCount = 0
    private var spriteCount = 0

    /**
     * Number of quads/sprites to draw
     */
    private var quadCount = 0
    /**
     * -1 means no value yet; flush resets texture and clip but keeps blend mode and filtering, so
     * those two are compared across batches.
     */
    private var blendMode = -1
    private var filtering = -1
    /**
     * Room for 2048 quads of 4 vertices, each vertex 12 floats: position x,y, texture u,v, four
     * light values and four cover values, 98304 floats in all.
     */
    private val vertexData = FloatArray(2048 * 4 * 12)
    /**
     * Six indices per quad; the largest index, 2047 * 4 + 3 = 8191, fits in a short.
     */
    private val indexData = ShortArray(2048 * 6)
    /**
     * Direct native-order copy of vertexData that flush hands to GL, at 4 bytes per float.
     */
    private val vertexBuffer = ByteBuffer.allocateDirect(vertexData.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private val indexBuffer = buildIndexBuffer()

    /**
     * Both shader variants come from the same source file; the discard one only adds the
     * WITH_DISCARD define and is used while drawing masks.
     */
    private fun loadShader(withDiscard:Boolean): ShaderProgram {
        val defines = if (withDiscard) setOf("WITH_DISCARD") else emptySet()
        return renderer.getShaderManager().load(renderer, "shaders/render_batch.glsl", defines)
    }

    private fun buildIndexBuffer(): ShortBuffer {
        // two triangles per quad
        for (i in 0 until 2048) {
            // Quad i uses vertices 4i..4i+3 as triangles (0,1,2) and (0,2,3); for i = 1 that is
            // 4,5,6,4,6,7.
            indexData[i * 6 + 0] = (i * 4 + 0).toShort()
            indexData[i * 6 + 1] = (i * 4 + 1).toShort()
            indexData[i * 6 + 2] = (i * 4 + 2).toShort()
            indexData[i * 6 + 3] = (i * 4 + 0).toShort()
            indexData[i * 6 + 4] = (i * 4 + 2).toShort()
            indexData[i * 6 + 5] = (i * 4 + 3).toShort()
        }

        val buffer = ByteBuffer.allocateDirect(indexData.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
        buffer.put(indexData)
        // Rewound so GL reads from the first index.
        buffer.position(0)
        return buffer
    }

    /**
     * Draws an object that renders itself: the pending batch is flushed first so earlier quads
     * stay underneath, then the object draws with the scissor set from the override clip or its
     * own clip.
     */
    private fun renderClipped(displayObject: GlDisplayObject) {
        flush()

        val clip = checkNotNull(renderer.clipRect ?: displayObject.getWorldClipRect())
        if (clip.area() > 0) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            // Reads the viewport height back from the projection; if element 5 is -2/800 this
            // gives 800.
            val clipHeight = (-2.0 / renderer.getProjectionMatrix()[5]).roundToInt();
            // The GL scissor origin is bottom left, so y is flipped: a clip at y 100 with height
            // 50 in an 800-high view becomes 650.
            GLES20.glScissor(
                clip.getX().toInt(),
                clipHeight - clip.getY().toInt() - clip.getHeight().toInt(),
                clip.getWidth().toInt(),
                clip.getHeight().toInt()
            )
        }


        displayObject.render(renderer, renderer.getProjectionMatrix())
        if (clip.area() > 0) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        drawCalls++
    }

    /**
     * Hidden children are skipped together with their subtrees.
     */
    private fun renderChildren(container: DisplayObjectContainer) {
        val children = container.getChildren()
        for (i in children.indices) {
            val testDob = children[i]
            if (testDob.isWorldVisible()) {
                drawDisplayObject(testDob)
            }
        }
    }

    /**
     * Queues an untextured quad: the uv and light slots are zero, and the cover colour carries the
     * quad's world alpha in its fourth value.
     */
    private fun addQuad(quad: Quad) {
        val clip = checkNotNull(renderer.clipRect ?: quad.getWorldClipRect())
        val newFilter = quad.getFiltering()
        val newTexture = quad.blendMode

        // One differing value is enough to flush; the bound texture is not compared for quads.
        if (quadCount >= 2048) {
            flush()
        } else if (blendMode != -1 && blendMode != newTexture) {
            // Blend mode changed
            flush()
        } else if (filtering != newFilter) {
            // Filtering changed
            flush()
        } else if (currentClip != null && !currentClip!!.isEqualTo(clip)) {
            // Clip changed
            flush()
        }

        val vertices = quad.getVertices()
        val covers = quad.getCovers()
        val x1 = vertices!![0]
        val y1 = vertices[1]
        val x2 = vertices[2]
        val y2 = vertices[3]
        val x3 = vertices[4]
        val y3 = vertices[5]
        val x4 = vertices[6]
        val y4 = vertices[7]

        val matrix = quad.getWorldTransform()

        val top: Float
        val a: Float
        val b: Float
        val c: Float
        val d: Float
        val t: Float
        val buf = renderer.buffer;
        // With an override buffer, buf and the world matrix are composed as 2x3 affine rows [a b
        // tx; c d ty], with buf applied after the object's own transform.
        if (buf != null) {
            val a0 = buf[0] * matrix[0] + buf[1] * matrix[3]
            val b0 = buf[0] * matrix[1] + buf[1] * matrix[4]
            val tx0 = buf[0] * matrix[2] + buf[1] * matrix[5] + buf[2]

            val c0 = buf[3] * matrix[0] + buf[4] * matrix[3]
            val d0 = buf[3] * matrix[1] + buf[4] * matrix[4]
            val ty0 = buf[3] * matrix[2] + buf[4] * matrix[5] + buf[5]

            a = a0
            b = b0
            top = tx0

            c = c0
            d = d0
            t = ty0
        } else {
            a = matrix[0]
            c = matrix[3]
            b = matrix[1]
            d = matrix[4]
            top = matrix[2]
            t = matrix[5];

        }
        // Here top holds the x offset and left holds the y offset of the combined transform.
        val left = t

        val alpha = quad.getWorldAlpha()

        // Each quad takes 48 floats; the third queued quad (quadCount 2) starts at 96.
        var vIndex = quadCount * 4 * 12

        // Each vertex is the transform applied to a corner: with identity scale and offset 10,20,
        // the corner (5,0) lands at (15,20).
        vertexData[vIndex + 0] = x1 * a + y1 * b + top
        vertexData[vIndex + 1] = (x1 * c + y1 * d + left)
        vertexData[vIndex + 4] = 0f
        vertexData[vIndex + 5] = 0f
        vertexData[vIndex + 6] = 0f
        vertexData[vIndex + 7] = 0f
        vertexData[vIndex + 8] = covers[0]
        vertexData[vIndex + 9] = covers[1]
        vertexData[vIndex + 10] = covers[2]
        vertexData[vIndex + 11] = covers[3] * alpha
        vIndex += 12

        vertexData[vIndex + 0] = (x2 * a + y2 * b + top)
        vertexData[vIndex + 1] = (x2 * c + y2 * d + left)
        vertexData[vIndex + 4] = 0f
        vertexData[vIndex + 5] = 0f
        vertexData[vIndex + 6] = 0f
        vertexData[vIndex + 7] = 0f
        vertexData[vIndex + 8] = covers[4]
        vertexData[vIndex + 9] = covers[5]
        vertexData[vIndex + 10] = covers[6]
        vertexData[vIndex + 11] = covers[7] * alpha
        vIndex += 12

        vertexData[vIndex + 0] = (x3 * a + y3 * b + top)
        vertexData[vIndex + 1] = (x3 * c + y3 * d + left)
        vertexData[vIndex + 4] = 0f
        vertexData[vIndex + 5] = 0f
        vertexData[vIndex + 6] = 0f
        vertexData[vIndex + 7] = 0f
        vertexData[vIndex + 8] = covers[8]
        vertexData[vIndex + 9] = covers[9]
        vertexData[vIndex + 10] = covers[10]
        vertexData[vIndex + 11] = covers[11] * alpha
        vIndex += 12

        vertexData[vIndex + 0] = (x4 * a + y4 * b + top)
        vertexData[vIndex + 1] = (x4 * c + y4 * d + left)
        vertexData[vIndex + 4] = 0f
        vertexData[vIndex + 5] = 0f
        vertexData[vIndex + 6] = 0f
        vertexData[vIndex + 7] = 0f
        vertexData[vIndex + 8] = covers[12]
        vertexData[vIndex + 9] = covers[13]
        vertexData[vIndex + 10] = covers[14]
        vertexData[vIndex + 11] = covers[15] * alpha

        // Recorded after writing, so the next quad is compared against this batch.
        blendMode = newTexture
        currentClip = clip
        filtering = newFilter

        quadCount++
        spriteCount++
    }

    /**
     * Renders a screen-texture object with the override buffer and clip cleared, so its content is
     * not pre-transformed or clipped by an outer proxy; both are restored afterwards, and the
     * batch is flushed first to keep draw order.
     */
    private fun renderDrawable(drawable: ScreenTextureObject) {
        flush()
        val tSurface = renderer.buffer
        val tClip = renderer.clipRect
        renderer.buffer = null
        renderer.clipRect = null
        drawable.renderContent(renderer)
        renderer.buffer = tSurface
        renderer.clipRect = tClip
        drawCalls++
    }

    /**
     * Queues a textured quad, taking uv from the sub-texture frame and colour from the sprite's
     * lights scaled by world alpha, plus its covers, which are not scaled.
     */
    private fun addTexturedSprite(sprite: TextureSprite) {
        val subTex = checkNotNull(sprite.getSubTexture())
        val rect = subTex.getFrame()
        val newFilter = sprite.getFiltering()

        val clip = checkNotNull(renderer.clipRect ?: sprite.getWorldClipRect())

        val t = subTex.getTexture()

        // textures that are not bitmaps are flipped vertically
        val flipV = !t.isBitmap()

        val newTexture = sprite.blendMode

        // Unlike addQuad, a change of texture identity also flushes, since one batch binds only
        // one texture.
        if (quadCount >= 2048) {
            flush()
        } else if (currentTexture != null && currentTexture !== t) {
            // Texture changed
            flush()
        } else if (blendMode != -1 && blendMode != newTexture) {
            // Blend mode changed
            flush()
        } else if (filtering != newFilter) {
            // Filtering changed
            flush()
        } else if (currentClip != null && !currentClip!!.isEqualTo(clip)) {
            // Clip changed
            flush()
        }
        var x1 = 0f
        var y1 = 0f
        var x2 = 0f
        var y2 = 0f
        var x3 = 0f
        var y3 = 0f
        var x4 = 0f
        var y4 = 0f
        val vertices = sprite.getVertices()
        if (vertices != null) {
            x1 = vertices[0]
            y1 = vertices[1]
            x2 = vertices[2]
            y2 = vertices[3]
            x3 = vertices[4]
            y3 = vertices[5]
            x4 = vertices[6]
            y4 = vertices[7]
        } else {
            // Without explicit vertices the quad spans the frame size from the origin: (0,0),
            // (w,0), (w,h), (0,h).
            x2 = rect.getWidth()
            x3 = rect.getWidth()
            y3 = rect.getHeight()
            y4 = rect.getHeight()
        }

        val matrix = sprite.getWorldTransform()

        val top: Float
        val a: Float  // ScaleX
        val b: Float
        val c: Float
        val d: Float  // ScaleY
        val ty: Float
        val buf = renderer.buffer;
        if (buf != null) {
            val a0 = buf[0] * matrix[0] + buf[1] * matrix[3]
            val b0 = buf[0] * matrix[1] + buf[1] * matrix[4]
            val tx0 = buf[0] * matrix[2] + buf[1] * matrix[5] + buf[2]

            val c0 = buf[3] * matrix[0] + buf[4] * matrix[3]
            val d0 = buf[3] * matrix[1] + buf[4] * matrix[4]
            val ty0 = buf[3] * matrix[2] + buf[4] * matrix[5] + buf[5]

            a = a0
            b = b0
            top = tx0

            c = c0
            d = d0
            ty = ty0
        } else {
            a = matrix[0]
            c = matrix[3]
            b = matrix[1]
            d = matrix[4]
            top = matrix[2]
            ty = matrix[5];

        }
        val left = ty

        val textureWidth = t.getWidth().toFloat()
        val textureHeight = t.getHeight().toFloat()

        val lights = sprite.getLights()
        val covers = sprite.getCovers()

        val alpha = sprite.getWorldAlpha()

        var vIndex = quadCount * 4 * 12

        // Both guards record the vertex index, the sprite and its parent in crash reports before
        // throwing; the parent must be non-null, or checkNotNull throws first.
        if (quadCount > 50000) {
            val cr = CrashReporter.Companion
            cr.setIntKey("vIndex", vIndex)
            cr.setStringKey("sprite.name", sprite.name)
            cr.setStringKey("sprite", sprite.toString())
            val parent = checkNotNull(sprite.parent)
            cr.setStringKey("parent.name", parent.name)
            cr.setStringKey("parent", parent.toString())
            throw IllegalStateException("too many myQuadCounts=" + quadCount)
        }
        if (vIndex > 100000) {
            val cr = CrashReporter.Companion
            cr.setIntKey("vIndex", vIndex)
            cr.setStringKey("sprite.name", sprite.name)
            cr.setStringKey("sprite", sprite.toString())
            val parent = checkNotNull(sprite.parent)
            cr.setStringKey("parent.name", parent.name)
            cr.setStringKey("parent", parent.toString())
            throw IllegalStateException("The index is too big")
        }

        vertexData[vIndex + 0] = x1 * a + y1 * b + top
        vertexData[vIndex + 1] = (x1 * c + y1 * d + left)
        // u is the frame's x over the texture width: a frame at x 64 with width 32 on a 256-wide
        // texture gives u from 0.25 to 0.375.
        vertexData[vIndex + 2] = rect.getX() / textureWidth
        // When flipV is set, v becomes 1 - y/height: a frame at y 0 with height 64 in a 256-high
        // texture maps to v from 1 down to 0.75.
        vertexData[vIndex + 3] = if (flipV) 1f - rect.getY() / textureHeight else rect.getY() / textureHeight
        vertexData[vIndex + 4] = lights[0]
        vertexData[vIndex + 5] = lights[1]
        vertexData[vIndex + 6] = lights[2]
        vertexData[vIndex + 7] = lights[3] * alpha
        vertexData[vIndex + 8] = covers[0]
        vertexData[vIndex + 9] = covers[1]
        vertexData[vIndex + 10] = covers[2]
        vertexData[vIndex + 11] = covers[3]
        vIndex += 12

        vertexData[vIndex + 0] = x2 * a + y2 * b + top
        vertexData[vIndex + 1] = (x2 * c + y2 * d + left)
        vertexData[vIndex + 2] = (rect.getX() + rect.getWidth()) / textureWidth
        vertexData[vIndex + 3] = if (flipV) 1f - rect.getY() / textureHeight else rect.getY() / textureHeight
        vertexData[vIndex + 4] = lights[4]
        vertexData[vIndex + 5] = lights[5]
        vertexData[vIndex + 6] = lights[6]
        vertexData[vIndex + 7] = lights[7] * alpha
        vertexData[vIndex + 8] = covers[4]
        vertexData[vIndex + 9] = covers[5]
        vertexData[vIndex + 10] = covers[6]
        vertexData[vIndex + 11] = covers[7]
        vIndex += 12

        vertexData[vIndex + 0] = x3 * a + y3 * b + top
        vertexData[vIndex + 1] = (x3 * c + y3 * d + left)
        vertexData[vIndex + 2] = (rect.getX() + rect.getWidth()) / textureWidth
        vertexData[vIndex + 3] = if (flipV) 1f - (rect.getY() + rect.getHeight()) / textureHeight else (rect.getY() + rect.getHeight()) / textureHeight
        vertexData[vIndex + 4] = lights[8]
        vertexData[vIndex + 5] = lights[9]
        vertexData[vIndex + 6] = lights[10]
        vertexData[vIndex + 7] = lights[11] * alpha
        vertexData[vIndex + 8] = covers[8]
        vertexData[vIndex + 9] = covers[9]
        vertexData[vIndex + 10] = covers[10]
        vertexData[vIndex + 11] = covers[11]
        vIndex += 12

        vertexData[vIndex + 0] = x4 * a + y4 * b + top
        vertexData[vIndex + 1] = (x4 * c + y4 * d + left)
        vertexData[vIndex + 2] = rect.getX() / textureWidth
        vertexData[vIndex + 3] = if (flipV) 1f - (rect.getY() + rect.getHeight()) / textureHeight else (rect.getY() + rect.getHeight()) / textureHeight
        vertexData[vIndex + 4] = lights[12]
        vertexData[vIndex + 5] = lights[13]
        vertexData[vIndex + 6] = lights[14]
        vertexData[vIndex + 7] = lights[15] * alpha
        vertexData[vIndex + 8] = covers[12]
        vertexData[vIndex + 9] = covers[13]
        vertexData[vIndex + 10] = covers[14]
        vertexData[vIndex + 11] = covers[15]

        // Throws ClassCastException when the texture is not a BaseTexture.
        currentTexture = t as BaseTexture
        blendMode = newTexture
        filtering = newFilter

        currentClip = clip

        quadCount++
        spriteCount++
    }

    /**
     * Shaders are loaded lazily on first use and reused afterwards.
     */
    private fun getShader(): ShaderProgram {
        if (shader == null) {
            shader = loadShader(false)
        }
        return shader!!
    }

    private fun getDiscardShader(): ShaderProgram {
        if (discardShader == null) {
            discardShader = loadShader(true)
        }
        return discardShader!!
    }

    /**
     * activeShader is what flush draws with; flush fails its checkNotNull if this was never
     * called.
     */
    private fun useShader(program: ShaderProgram) {
        activeShader = program
        program.useProgram()
    }

    /**
     * Resets the position and limit of both NIO buffers; queued quads and batch state are
     * untouched.
     */
    fun clearBuffers() {
        vertexBuffer.clear()
        indexBuffer.clear()
    }

    /**
     * Draws every queued quad in one glDrawElements call and empties the batch; with nothing
     * queued it does nothing.
     */
    fun flush() {
        if (quadCount == 0) {
            return
        }

        val texture = currentTexture
        if (texture != null) {
            // If the texture is not loaded yet, the queued quads are dropped without drawing and
            // the batch is reset.
            if (!texture.isLoaded()) {
                quadCount = 0
                currentTexture = null
                currentClip = null
                return
            }
            texture.bind(0)
        }

        drawCalls++
        GLES20.glEnable(GLES20.GL_BLEND)

        // Blend mode 0 is ordinary alpha blending; any other value adds the source colour scaled
        // by alpha. While the renderer is updating, alpha is blended separately with ONE and
        // ONE_MINUS_SRC_ALPHA.
        if (blendMode == 0) {
            if (renderer.isUpdating()) {
                GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            } else {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }
        } else {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
        }

        val clip = currentClip
        // The scissor follows the same flipped-y rule as renderClipped; a zero-area clip leaves
        // scissoring off.
        if (clip != null && clip.area() > 0) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            val clipHeight = (-2.0 / renderer.getProjectionMatrix()[5]).roundToInt();
            GLES20.glScissor(
                clip.getX().toInt(),
                clipHeight - clip.getY().toInt() - clip.getHeight().toInt(),
                clip.getWidth().toInt(),
                clip.getHeight().toInt()
            )
        }

        // The projection matrix is uploaded on every flush, so changes between batches take
        // effect.
        val shader = checkNotNull(activeShader)
        shader.useProgram()
        shader.setMatrix4("uMVMatrix", renderer.getProjectionMatrix(), 1)

        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glEnableVertexAttribArray(2)
        GLES20.glEnableVertexAttribArray(3)

        vertexBuffer.position(0)
        // Only the filled part of vertexData is copied: quadCount * 48 floats.
        vertexBuffer.put(vertexData, 0, quadCount * 4 * 12)

        // A stride of 48 bytes is one 12-float vertex; position(n) moves the start to float n, so
        // attributes 0 to 3 read position, uv, lights and covers.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 48, vertexBuffer.position(0));
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 48, vertexBuffer.position(2));
        GLES20.glVertexAttribPointer(2, 4, GLES20.GL_FLOAT, false, 48, vertexBuffer.position(4));
        GLES20.glVertexAttribPointer(3, 4, GLES20.GL_FLOAT, false, 48, vertexBuffer.position(8));

        // Six indices per queued quad are drawn from the prebuilt index buffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, quadCount * 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glDisableVertexAttribArray(2)
        GLES20.glDisableVertexAttribArray(3)

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

        if (clip != null && clip.area() > 0) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }

        quadCount = 0
        currentTexture = null
        currentClip = null
    }

    fun getLastDrawCalls(): Int = lastDrawCalls

    fun getLastSpriteCount(): Int = lastSpriteCount

    /**
     * Renders one frame: clears to the stage background, walks the visible top-level children,
     * flushes what remains and lets the renderer finish.
     */
    fun drawFrame() {
        val stage = checkNotNull(renderer.stage2)

        spriteCount = 0

        GLES20.glClearColor(
            stage.getBackgroundColor()[0],
            stage.getBackgroundColor()[1],
            stage.getBackgroundColor()[2],
            1f
        )
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // drawCalls still holds the previous frame's count here, so getLastDrawCalls reports that
        // frame, while lastSpriteCount below reports this frame.
        lastDrawCalls = drawCalls
        drawCalls = 0

        // Sets the default shader before any flush can need it.
        useShader(getShader())

        val children = stage.getChildren()
        for (i in children.indices) {
            val testDob = children[i]
            if (testDob.isWorldVisible()) {
                drawDisplayObject(testDob)
            }
        }

        flush()
        renderer.finishFrame()

        lastSpriteCount = spriteCount
        spriteCount = 0
    }

    /**
     * Draws one node: a Quad or TextureSprite is queued and another GL object draws itself. Then a
     * screen-texture object renders its content, or a container recurses into its children, so a
     * node is drawn beneath its own children.
     */
    fun drawDisplayObject(dob: DisplayObject) {
        val mask = dob.mask
        if (mask != null) {
            // When the node has a mask, the mask is drawn into the stencil first, and the node is
            // then drawn only where the mask touched.
            flush()

            // setup stencil buffer to discard pixels outside the mask
            GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT)
            // Colour writes are off except alpha; because the stencil test always passes, every
            // mask fragment increments the stencil.
            GLES20.glColorMask(false, false, false, true)
            GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INCR)
            GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0)
            GLES20.glEnable(GLES20.GL_STENCIL_TEST)
            useShader(getDiscardShader())
            drawDisplayObject(mask)
            flush()
            useShader(getShader())
            GLES20.glColorMask(true, true, true, true)
            // The test passes where 0 < stencil, so only pixels the mask covered at least once are
            // drawn.
            GLES20.glStencilFunc(GLES20.GL_LESS, 0, 0xFFFFFFFF.toInt())
            val errorValue = GLES20.glGetError()
            if (errorValue != 0) {
                Logger.log("Error: " + GLES20.glGetString(errorValue))
            }
        }

        if (dob is Quad) {
            addQuad(dob)
        } else if (dob is TextureSprite) {
            addTexturedSprite(dob)
        } else if (dob is GlDisplayObject) {
            renderClipped(dob)
        }

        if (dob is ScreenTextureObject) {
            renderDrawable(dob)
        } else if (dob is DisplayObjectContainer) {
            renderChildren(dob)
        }

        if (mask != null) {
            // The masked node's quads are flushed while the stencil test is still on.
            flush()
            GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        }

        if (mask != null) {
            activeMask = null
            flush()
        }
    }
}
