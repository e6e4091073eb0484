/*
 * Draws a width by height rectangle with a shader chosen by direction, blended over what is
 * already drawn. Vertex and index data live in direct buffers created lazily on first use: setSize
 * rewrites the corners, doInit builds the shader and fills the indices, and doRender binds both
 * and issues one indexed draw of two triangles. The direction must be set before doInit, which
 * passes it to createProgram as a "DIRECTION n" entry.
 */
package app.waitscreen;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.display.GlDisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.shader.ShaderProgram;

public final class SmoothGradientCover extends GlDisplayObject {
    public static final Companion Companion = new Companion(null);
    /**
     * Shader variant selector; doInit accepts only 3 or 4, and changing it after doInit does not
     * rebuild the shader.
     */
    private int direction = 4;
    private int height = 200;
    private final short[] indices;
    private final Lazy indexBuffer;
    private int width = 200;
    /**
     * The four corners as x,y pairs, in the order (0,0), (width,0), (width,height), (0,height).
     */
    private final float[] vertices = new float[8];
    private final Lazy vertexBuffer;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public SmoothGradientCover() {
        final class VertexBufferFactory extends Lambda<FloatBuffer> implements Function0<FloatBuffer> {
            VertexBufferFactory() {
                super(0);
            }

            @Override
            public FloatBuffer invoke() {
                // GLES20 reads client-side arrays from native memory, so the buffer must be direct
                // and in the platform's byte order; 8 floats of 4 bytes make 32 bytes.
                return ByteBuffer.allocateDirect(SmoothGradientCover.this.vertices.length * 4).order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
            }
        }
        this.vertexBuffer = LazyKt.lazy(new VertexBufferFactory());
        this.indices = new short[6];
        final class IndexBufferFactory extends Lambda<ShortBuffer> implements Function0<ShortBuffer> {
            IndexBufferFactory() {
                super(0);
            }

            @Override
            public ShortBuffer invoke() {
                return ByteBuffer.allocateDirect(SmoothGradientCover.this.indices.length * 2).order(ByteOrder.nativeOrder())
                        .asShortBuffer();
            }
        }
        this.indexBuffer = LazyKt.lazy(new IndexBufferFactory());
    }

    private final void createProgramAndUpload() {
        this.shader = getRenderer().getShaders().createProgram(getRenderer(), "shaders/smooth_gradient_cover.glsl", SetsKt.setOf(Intrinsics.stringPlus("DIRECTION ", Integer.valueOf(getDirection()))));
    }

    private final void updateVertices() {
        this.vertices[0] = 0.0f;
        this.vertices[1] = 0.0f;
        this.vertices[2] = (float) this.width;
        this.vertices[3] = 0.0f;
        this.vertices[4] = (float) this.width;
        this.vertices[5] = (float) this.height;
        this.vertices[6] = 0.0f;
        this.vertices[7] = (float) this.height;
        // put leaves the position at 8; resetting it lets GL read from the first float and lets
        // the next resize write from the start, where another put at position 8 would overflow the
        // 8-float buffer.
        getVertexBuffer().put(this.vertices);
        getVertexBuffer().position(0);
    }

    @Override
    public void doInit() {
        // Only directions 3 and 4 are accepted; any other value fails init, e.g. 2 gives
        // "Unexpected direction = 2".
        boolean accepted = getDirection() == 3 || getDirection() == 4;
        if (accepted) {
            createProgramAndUpload();
            // Two triangles, 0-1-2 and 0-2-3, share the diagonal from corner 0 to corner 2 and
            // together cover the rectangle.
            this.indices[0] = (short) 0;
            this.indices[1] = (short) 1;
            this.indices[2] = (short) 2;
            this.indices[3] = (short) 0;
            this.indices[4] = (short) 2;
            this.indices[5] = (short) 3;
            getIndexBuffer().position(0);
            getIndexBuffer().put(this.indices);
            return;
        }
        throw new IllegalStateException(Intrinsics.stringPlus("Unexpected direction = ", Integer.valueOf(getDirection())).toString());
    }

    @Override
    public void doRender(float[] transform) {
        Intrinsics.checkNotNullParameter(transform, "transform");
        ShaderProgram shaderProgram = this.shader;
        // Rendering before doInit has built the shader, or while no stage is set, throws "Required
        // value was null.".
        if (shaderProgram != null) {
            shaderProgram.useProgram();
            shaderProgram.setMatrix4("uMVMatrix", transform, 1);
            GLES20.glEnable(GLES20.GL_BLEND);
            // Standard alpha blending: each pixel becomes source times alpha plus the existing
            // color times one minus alpha, so alpha 0.25 keeps three quarters of the background.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnableVertexAttribArray(0);
            GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 8, (Buffer) getVertexBuffer().position(0));
            float[] colorTransform = requestColorTransform();
            shaderProgram.setVector4("uColor", new float[]{colorTransform[4], colorTransform[5], colorTransform[6], getAlpha()}, 1);
            Stage stage = getStage();
            if (stage != null) {
                float[] worldTransform = getWorldTransform();
                float worldX = worldTransform[2];
                float worldY = worldTransform[5];
                // uData holds the world x, the world y measured up from the stage's bottom edge,
                // and the cover height; e.g. stage height 800 and world y 100 give 700.
                shaderProgram.setVector4("uData", new float[]{worldX, ((float) stage.getHeight()) - worldY, (float) this.height, 0.0f}, 1);
                getIndexBuffer().position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, getIndexBuffer().capacity(), GLES20.GL_UNSIGNED_SHORT, (Buffer) getIndexBuffer());
                GLES20.glDisableVertexAttribArray(0);
                return;
            }
            throw new IllegalStateException("Required value was null.");
        }
        throw new IllegalStateException("Required value was null.");
    }

    private final FloatBuffer getVertexBuffer() {
        return (FloatBuffer) this.vertexBuffer.getValue();
    }

    private final ShortBuffer getIndexBuffer() {
        return (ShortBuffer) this.indexBuffer.getValue();
    }

    public final int getDirection() {
        return this.direction;
    }

    public final void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * The size in whole pixels; fractions are dropped.
     */
    public final void setSize(float width, float height) {
        // The int cast truncates toward zero, so 199.9 becomes 199 and -0.7 becomes 0.
        setSize((int) width, (int) height);
    }

    public final void setSize(int width, int height) {
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            updateVertices();
        }
    }
}
