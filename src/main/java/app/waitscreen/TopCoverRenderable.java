/*
 * Draws a width by height rectangle with one fixed shader and alpha blending, in the same steps as
 * SmoothGradientCover but with no direction and eagerly managed buffers. setSize creates and fills
 * the vertex buffer, doInit builds the shader and index buffer, and doRender draws two triangles.
 * Since the vertex buffer appears only when setSize changes the size, doRender draws nothing
 * before that.
 */
package app.waitscreen;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;

import rs.lib.mp.display.GlDisplayObject;

public class TopCoverRenderable extends GlDisplayObject {
    /**
     * Writing this field directly leaves the vertex buffer stale, and a later setSize with the
     * same values then skips the update too.
     */
    public int height = 200;
    private ShortBuffer indexBuffer;
    private short[] indices = new short[6];
    public int width = 200;
    private FloatBuffer vertexBuffer;
    private float[] vertices = new float[8];

    private void createProgramAndUpload() {
        this.shader = this.renderer.getShaders().createProgram(this.renderer, "shaders/top_cover_renderable.glsl", Collections.<String>emptySet());
    }

    private void updateVertices() {
        this.vertices[0] = 0.0f;
        this.vertices[1] = 0.0f;
        this.vertices[2] = (float) this.width;
        this.vertices[3] = 0.0f;
        this.vertices[4] = (float) this.width;
        this.vertices[5] = (float) this.height;
        this.vertices[6] = 0.0f;
        this.vertices[7] = (float) this.height;
        ByteOrder order = ByteOrder.nativeOrder();
        // Allocated on the first size change and reused after; the position reset below makes each
        // later put overwrite from float 0.
        if (this.vertexBuffer == null) {
            this.vertexBuffer = ByteBuffer.allocateDirect(this.vertices.length * 4).order(order).asFloatBuffer();
        }
        this.vertexBuffer.put(this.vertices);
        ((Buffer) this.vertexBuffer).position(0);
    }

    @Override
    public void doInit() {
        createProgramAndUpload();
        this.indices[0] = 0;
        this.indices[1] = 1;
        this.indices[2] = 2;
        this.indices[3] = 0;
        this.indices[4] = 2;
        this.indices[5] = 3;
        ByteOrder order = ByteOrder.nativeOrder();
        // Each doInit allocates a fresh 12-byte index buffer: 6 shorts of 2 bytes.
        this.indexBuffer = ByteBuffer.allocateDirect(this.indices.length * 2).order(order).asShortBuffer();
        ((Buffer) this.indexBuffer).position(0);
        this.indexBuffer.put(this.indices);
    }

    @Override
    public void doRender(float[] transform) {
        if (this.vertexBuffer != null) {
            this.shader.useProgram();
            this.shader.setMatrix4("uMVMatrix", transform, 1);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnableVertexAttribArray(0);
            GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 8, ((Buffer) this.vertexBuffer).position(0));
            float[] color = requestColorTransform();
            this.shader.setVector4("uColor", new float[]{color[4], color[5], color[6], getAlpha()}, 1);
            float[] worldTransform = getWorldTransform();
            // Same uData as the gradient cover: world x, world y measured from the stage's bottom
            // edge, and the cover height.
            this.shader.setVector4("uData", new float[]{worldTransform[2], getStage().getHeight() - worldTransform[5], (float) this.height, 0.0f}, 1);
            ((Buffer) this.indexBuffer).position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, this.indexBuffer);
            GLES20.glDisableVertexAttribArray(0);
        }
    }

    public void setSize(int width, int height) {
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            updateVertices();
        }
    }
}
