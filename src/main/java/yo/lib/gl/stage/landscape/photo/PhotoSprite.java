/*
 * Draws a photo as one textured quad with a shader whose features depend on the textures given. A
 * depth texture adds the fog uniforms, built from depth distances and the context's air model. A
 * parallax texture, once the radius is nonzero, adds the parallax uniforms. doInit builds the
 * shader and direct buffers; each render binds textures, rebuilds the vertex data when it is
 * marked invalid, sets uniforms and draws two triangles. Stage, alpha, color and parallax changes
 * only mark the vertex data invalid, and the next render rebuilds it.
 */
package yo.lib.gl.stage.landscape.photo;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashSet;
import java.util.Set;

import rs.lib.mp.Logger;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.GlDisplayObject;
import rs.lib.mp.display.Renderer;
import rs.lib.mp.display.PointF;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.gl.GlApi;
import rs.lib.mp.device.GlStageRenderer;

import app.texture.BaseTexture;
import app.texture.BitmapTexture;
import app.landscape.region.context.LandscapeContext;

import yo.lib.gl.stage.landscape.context.AirModel;
import yo.lib.mp.gl.landscape.model.DepthInfo;

public class PhotoSprite extends GlDisplayObject {
    public static final float FOCUS_NEAR = 0.0f;

    public static final float FOCUS_MIDDLE = 0.5f;

    public static final float FOCUS_FAR = 1.0f;

    private static final int VERTEX_SIZE = 8;

    private static final int INDEX_COUNT = 6;

    /**
     * Distances in meters are divided by this before they reach the shader, and the same value is
     * passed in as a shader symbol; for example, farMeters 5000 becomes 5.0.
     */
    private static final float PRECISION_ADJUSTMENT_K = 1000.0f;

    private final BaseTexture myTexture;

    private final BaseTexture  depthTexture;

    private final BaseTexture myParallaxTexture;

    private final DepthInfo myDepthInfo;

    private ShortBuffer myIndexBuffer;

    private FloatBuffer myVertexBuffer;

    private final Renderer myRenderer;

    private final LandscapeContext landscapeContext;

    /**
     * Four vertices of VERTEX_SIZE floats each: x, y, u, v, then the r, g, b, a color multipliers.
     */
    private final float[] myVertices = new float[32];

    /**
     * Two triangles of three indices, matching INDEX_COUNT.
     */
    private final short[] myIndices = new short[6];

    /**
     * A single instance, so the remove in doStageRemoved matches the add in doStageAdded.
     */
    private LibEventListener<LibEvent> onStageChange = (event) -> invalidate();

    private boolean myIsParallaxEnabled = false;

    /**
     * Starts true so the first render fills the buffers.
     */
    private boolean myIsInvalid = true;

    /**
     * Fog visibility from the air model, at least AirModel.CLEAN_AIR_K; recomputed in validate.
     */
    private float myVisibilityK = 0.0f;

    private float[] myAirColor = new float[3];

    private PointF myParallaxOffset = new PointF();

    private PointF myParallaxRadius = new PointF();

    private float myParallaxFocus = 0.0f;

    private int myParallaxQuality = -1;

    /**
     * The depth and parallax textures may be null; each null turns its shader feature off. The
     * main texture is used without a null check.
     */
    public PhotoSprite(Renderer renderer, LandscapeContext landscapeContext, DepthInfo depthInfo, BitmapTexture texture, BitmapTexture depthTexture, BitmapTexture parallaxTexture) {
        myRenderer = renderer;
        this.landscapeContext = landscapeContext;
        myDepthInfo = depthInfo;
        myTexture = texture;
        this.depthTexture = depthTexture;
        myParallaxTexture = parallaxTexture;
    }

    /**
     * Releases any previous shader, then loads photo_sprite.glsl with symbols taken from the
     * current parallax flag and the presence of the depth texture. It also allocates native-order
     * direct buffers: 6 * 2 = 12 bytes for indices and 32 * 4 = 128 bytes for vertices.
     */
    private void createProgramAndUpload() {
        // Marks the data invalid first so the new buffers are filled at the next render.
        invalidate();
        if (this.shader != null) {
            this.renderer.getShaderManager().releaseShader(this.shader, false);
        }

        GlStageRenderer glRenderer = (GlStageRenderer) myRenderer;
        Set<String> symbols;
        symbols = new HashSet();
        symbols.add("PRECISION_ADJUSTMENT_K 1000.0");
        if (this.myIsParallaxEnabled) {
            symbols.add("PARALLAX");
        }

        if (this.depthTexture != null) {
            symbols.add("WITH_DEPTH");
        }

        this.shader = glRenderer.getShaderManager().loadShader(glRenderer, "shaders/photo_sprite.glsl", symbols);
        ByteOrder nbo = ByteOrder.nativeOrder();
        ByteBuffer buffer = ByteBuffer.allocateDirect(this.myIndices.length * 2);
        buffer = buffer.order(nbo);
        this.myIndexBuffer = buffer.asShortBuffer();
        ByteBuffer vbb = ByteBuffer.allocateDirect(this.myVertices.length * 4);
        vbb = vbb.order(nbo);
        this.myVertexBuffer = vbb.asFloatBuffer();
    }

    private void invalidate() {
        this.myIsInvalid = true;
    }

    /**
     * Clears the flag before the null check, so if it runs before doInit nothing is written until
     * another invalidate.
     */
    private void validate() {
        myIsInvalid = false;
        if (myIndexBuffer == null) {
            return;
        }

        float worldAlpha = this.getWorldAlpha();
        int vertexOffset = 0;

        for (int index = 0; index < 4; ++index) {
            float offsetX;
            float offsetY;
            float vertexU;
            float vertexV;

            // Vertices 0 and 3 take the left edge and vertices 0 and 1 the top edge; u and v are
            // the position divided by texture size. For example, width 1000 and radius x 10 give x
            // = -10 and u = -0.01 on the left, and x = 1020 and u = 1.02 on the right.
            if (index == 0 || index == 3) {
                offsetX = -myParallaxRadius.x;
                vertexU = -myParallaxRadius.x / this.myTexture.getWidth();
            }
            else {
                offsetX = this.myTexture.getWidth() + myParallaxRadius.x * 2;
                vertexU = 1 + myParallaxRadius.x * 2 / this.myTexture.getWidth();
            }

            if (index == 0 || index == 1) {
                offsetY = -myParallaxRadius.y;
                vertexV = -myParallaxRadius.y / this.myTexture.getHeight();
            }
            else {
                offsetY = this.myTexture.getHeight() + myParallaxRadius.y * 2;
                vertexV = 1 + myParallaxRadius.y * 2 / this.myTexture.getHeight();
            }

            this.myVertices[vertexOffset + 0] = offsetX;
            this.myVertices[vertexOffset + 1] = offsetY;
            this.myVertices[vertexOffset + 2] = vertexU;
            this.myVertices[vertexOffset + 3] = vertexV;
            float[] compositeColorTransform = this.getCompositeColorTransform();
            // Without a composite color transform, the color slots keep their earlier values,
            // which start as zeros. Otherwise alpha is the transform alpha times world alpha, so
            // alpha changes require a new validate.
            if (compositeColorTransform != null) {
                this.myVertices[vertexOffset + 4] = compositeColorTransform[0];
                this.myVertices[vertexOffset + 5] = compositeColorTransform[1];
                this.myVertices[vertexOffset + 6] = compositeColorTransform[2];
                this.myVertices[vertexOffset + 7] = compositeColorTransform[3] * worldAlpha;
            }

            vertexOffset += 8;
        }

        // Indices (0, 1, 2) and (0, 2, 3) split the quad along the diagonal from vertex 0 to
        // vertex 2.
        this.myIndices[0] = 0;
        this.myIndices[1] = 1;
        this.myIndices[2] = 2;
        this.myIndices[3] = 0;
        this.myIndices[4] = 2;
        this.myIndices[5] = 3;
        this.myIndexBuffer.position(0);
        this.myIndexBuffer.put(this.myIndices);
        this.myVertexBuffer.position(0);
        this.myVertexBuffer.put(this.myVertices);
        // Air state is sampled here, so air changes reach the shader only after an invalidate, for
        // example through the landscape context change listener.
        myVisibilityK = Math.max(AirModel.CLEAN_AIR_K, this.landscapeContext.airModel.getMistK());
        ColorUtil.Companion.toRgb(myAirColor, this.landscapeContext.airModel.color);
    }

    @Override
    protected void doDispose() {
        super.doDispose();
    }

    @Override
    public void doInit() {
        this.createProgramAndUpload();
    }

    @Override
    public void doRender(float[] matrix) {
        if (this.isVisible() && this.myVertexBuffer != null) {
            GlApi.checkError("PhotoSprite.doRender()");
            if (!this.myTexture.isLoaded()) {
                Logger.logError("PhotoSprite, texture bind error");
                return;
            }

            this.myTexture.bind(0);
            if (this.depthTexture != null) {
                this.depthTexture.bind(1);
            }

            if (this.myIsParallaxEnabled) {
                this.myParallaxTexture.bind(2);
            }

            if (this.myIsInvalid) {
                this.validate();
            }

            this.shader.useProgram();
            if (this.depthTexture != null) {
                float horizonStartDepth = this.myDepthInfo.getHorizonStartDepth();
                float horizonMeters = this.myDepthInfo.getHorizonMeters();
                float horizonGraphShiftX = this.myDepthInfo.getHorizonGraphShiftX();
                float farMeters = this.myDepthInfo.getFarMeters();
                // Near, far and horizon distances are divided by PRECISION_ADJUSTMENT_K, while
                // horizonStartDepth and visibilityK are passed unchanged.
                this.shader.setFloat("nearMeters", this.myDepthInfo.getNearMeters() / PRECISION_ADJUSTMENT_K);
                this.shader.setFloat("farMeters", this.myDepthInfo.getFarMeters() / PRECISION_ADJUSTMENT_K);
                this.shader.setFloat("horizonStartDepth", this.myDepthInfo.getHorizonStartDepth());
                this.shader.setFloat("horizonMeters", horizonMeters / PRECISION_ADJUSTMENT_K);
                this.shader.setFloat("visibilityK", this.myVisibilityK);
                float[] airColor = new float[3];
                airColor[0] = this.myAirColor[0];
                airColor[1] = this.myAirColor[1];
                airColor[2] = this.myAirColor[2];
                this.shader.setVector3("airColor", airColor, 1);
            }

            if (this.myIsParallaxEnabled) {
                float[] offset = new float[2];
                // The pixel offset is normalized to texture size; for example, 50 px on a 1000 px
                // wide texture becomes 0.05.
                offset[0] = this.myParallaxOffset.x / this.myTexture.getWidth();
                offset[1] = this.myParallaxOffset.y / this.myTexture.getHeight();
                this.shader.setVector2("offset", offset, 1);
                this.shader.setFloat("focus", this.myParallaxFocus);
            }

            this.shader.setMatrix4("uMVMatrix", matrix, 1);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnableVertexAttribArray(0);
            GLES20.glEnableVertexAttribArray(1);
            GLES20.glEnableVertexAttribArray(2);
            // Stride is 32 bytes, which is 8 floats; the buffer positions 0, 2 and 4 select
            // position, texture coordinate and color inside each vertex.
            GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 32, this.myVertexBuffer.position(0));
            GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 32, this.myVertexBuffer.position(2));
            GLES20.glVertexAttribPointer(2, 4, GLES20.GL_FLOAT, false, 32, this.myVertexBuffer.position(4));
            this.myIndexBuffer.position(0);
            // The count comes from the index buffer capacity, which is 6.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, this.myIndexBuffer);
            GLES20.glDisableVertexAttribArray(0);
            GLES20.glDisableVertexAttribArray(1);
            GLES20.glDisableVertexAttribArray(2);
            GlApi.checkError("after PhotoSprite.doRender()");
        }
    }

    @Override
    protected void doStageAdded() {
        this.invalidate();
        this.landscapeContext.changeEvents.add(this.onStageChange);
        super.doStageAdded();
    }

    @Override
    protected void doStageRemoved() {
        this.landscapeContext.changeEvents.remove(this.onStageChange);
        super.doStageRemoved();
    }

    public float getParallaxFocus() {
        return this.myParallaxFocus;
    }

    @Override
    public boolean hitTest(float x, float y) {
        boolean superHit = super.hitTest(x, y);
        boolean hitValue = true;
        if (superHit) {
            return true;
        }

        float width = this.myTexture.getWidth();
        float height = this.myTexture.getHeight();
        boolean isHit;

        isHit = x > 0.0f && x < width && y > 0.0f && y < height ? hitValue : false;

        return Boolean.valueOf(isHit);
    }

    @Override
    public void invalidateWorldAlpha() {
        super.invalidateWorldAlpha();
        this.myIsInvalid = true;
    }

    /**
     * NaN is rejected, and an unchanged value returns early. FOCUS_NEAR, FOCUS_MIDDLE and
     * FOCUS_FAR give 0, 0.5 and 1.
     */
    public void setParallaxFocus(float focus) {
        if (Float.isNaN(focus)) {
            String message = "focus must not be NaN";
            throw new IllegalArgumentException(message.toString());
        }

        if (this.myParallaxFocus == focus) {
            return;
        }

        this.myParallaxFocus = focus;
        this.invalidate();
    }

    /**
     * No invalidate is needed here, because doRender reads the offset into a uniform on every
     * parallax frame.
     */
    public void setParallaxOffset(float x, float y) {
        PointF offset = this.myParallaxOffset;
        if (offset.x == x && offset.y == y) {
            return;
        }

        this.myParallaxOffset.x = x;
        this.myParallaxOffset.y = y;
    }

    public void setParallaxQuality(int quality) {
    }

    /**
     * Parallax turns on only when a parallax texture exists and either radius component is
     * nonzero.
     */
    public void setParallaxRadius(float x, float y) {
        PointF radius = this.myParallaxRadius;
        if (radius.x == x && radius.y == y) {
            return;
        }

        this.myParallaxRadius.x = x;
        this.myParallaxRadius.y = y;
        boolean isParallaxEnabled;

        isParallaxEnabled = this.myParallaxTexture != null && (x != 0.0f || y != 0.0f) ? true : false;

        if (this.myIsParallaxEnabled != isParallaxEnabled) {
            // The shader symbols are chosen only in createProgramAndUpload, so a shader that
            // already exists is rebuilt when this flag toggles.
            this.myIsParallaxEnabled = isParallaxEnabled;
            if (this.shader != null) {
                this.createProgramAndUpload();
            }
        }

        // The radius changes the quad's positions and texture coordinates, so the vertex data must
        // be rebuilt.
        this.invalidate();
    }

    @Override
    public void updateColorTransform() {
        this.invalidate();
        DisplayObjectContainer parent = this.parent;
        if (parent == null) {
            return;
        }

        this.setCompositeColorTransform(parent.getCompositeColorTransform());
    }
}
