/*
 * Draws a textured ring arc between startAngle and endAngle as a triangle list whose two ends fade
 * out. rebuildMesh turns radius, ringWidth and the angle range into a direct float buffer. Each
 * setter rebuilds that buffer only when its value actually changes, and doInit loads the shader
 * before building the first mesh. doRender binds the texture and draws the same mesh twice: the
 * first pass multiplies into the framebuffer and the second adds to it.
 */
package rs.lib.gl.effect;

import android.opengl.GLES20;

import app.texture.BaseTexture;
import rs.lib.mp.display.GlDisplayObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;

public class RainbowEffect extends GlDisplayObject {
    /**
     * Native-order direct copy of vertices that glVertexAttribPointer reads; it stays null until
     * the first rebuildMesh, and doRender draws nothing while it is null.
     */
    private FloatBuffer vertexBuffer;
    /**
     * With these defaults the ring runs from 225 to 375 units from the centre (300 minus and plus
     * 150 / 2).
     */
    private float radius = 300f;
    private float ringWidth = 150f;
    /**
     * The default arc spans half a turn, from -π to 0 radians.
     */
    private float startAngle = (float)-Math.PI;
    private float endAngle = 0f;
    // angular width of the alpha fade at both ends of the arc
    private float angleStep = 0.17453294f;
    /**
     * Four floats per vertex: x, y, 0 for the inner edge or 1 for the outer edge, and the end-fade
     * factor.
     */
    private float[] vertices;
	/**
	 * Must agree with the size of 4 and the stride of 16 bytes passed to glVertexAttribPointer in
	 * doRender.
	 */
	private final int componentCount = 4;
    private final BaseTexture texture;

	public RainbowEffect(BaseTexture texture) {
		this.texture = texture;
	}

	/**
	 * Splits the arc into segments of at most period radians and emits two triangles per segment,
	 * then copies the result into a new direct buffer.
	 */
	private void rebuildMesh () {
		float innerRadius = this.radius - this.ringWidth * 0.5f;
		float outerRadius = this.radius + this.ringWidth * 0.5f;

		float angle = startAngle;
        // Each segment spans at most this many radians; Math.min below clips the last one so it
        // ends exactly at endAngle.
        float period = 0.08726647f;
		// Rounds up. For example, a span of 0.2 gives 0.2 / 0.0873 ≈ 2.29, which truncates to 2
		// and is bumped to 3 segments; the third segment is shorter.
		int n = (int)((endAngle - startAngle) / period);
		if (n != ((endAngle - startAngle) / period)) n++;

        // Six vertices per segment (two triangles), each with componentCount floats.
        vertices = new float[n * 6 * componentCount];
        int dst = 0;
		for (int i = 0; i < n; i++) {
			float a0 = angle;
			float a1 = Math.min(a0 + period, endAngle);

            float cosA0 = (float)Math.cos(a0);
            float sinA0 = (float)Math.sin(a0);
            float cosA1 = (float)Math.cos(a1);
            float sinA1 = (float)Math.sin(a1);

			// The fade factor is 1 inside the arc and falls linearly to 0 at either end over
			// angleStep; a0 at startAngle + angleStep / 2 gives 0.5. Taking the minimum lets an
			// arc shorter than two fade widths fade from both sides at once.
			float t0 = 1f;
            // A zero angleStep skips the divisions and leaves every vertex fully opaque.
            if (angleStep != 0) {
                if (a0 - startAngle <= angleStep) {
                    t0 = Math.min(t0, (a0 - startAngle) / angleStep);
                }
                if (endAngle - a0 <= angleStep) {
                    t0 = Math.min(t0, (endAngle - a0) / angleStep);
                }
            }
            float t1 = 1f;
            if (angleStep != 0) {
                if (a1 - startAngle <= angleStep) {
                    t1 = Math.min(t1, (a1 - startAngle) / angleStep);
                }
                if (endAngle - a1 <= angleStep) {
                    t1 = Math.min(t1, (endAngle - a1) / angleStep);
                }
            }

            // First triangle: inner and outer at a0, then outer at a1. Second triangle: inner at
            // a0, outer at a1, inner at a1.
            vertices[dst + 0] = cosA0 * innerRadius;
            vertices[dst + 1] = sinA0 * innerRadius;
            vertices[dst + 2] = 0;
            vertices[dst + 3] = t0;
            dst += componentCount;
            vertices[dst + 0] = cosA0 * outerRadius;
            vertices[dst + 1] = sinA0 * outerRadius;
            vertices[dst + 2] = 1;
            vertices[dst + 3] = t0;
            dst += componentCount;
            vertices[dst + 0] = cosA1 * outerRadius;
            vertices[dst + 1] = sinA1 * outerRadius;
            vertices[dst + 2] = 1;
            vertices[dst + 3] = t1;
            dst += componentCount;

            vertices[dst + 0] = cosA0 * innerRadius;
            vertices[dst + 1] = sinA0 * innerRadius;
            vertices[dst + 2] = 0;
            vertices[dst + 3] = t0;
            dst += componentCount;
            vertices[dst + 0] = cosA1 * outerRadius;
            vertices[dst + 1] = sinA1 * outerRadius;
            vertices[dst + 2] = 1;
            vertices[dst + 3] = t1;
            dst += componentCount;
            vertices[dst + 0] = cosA1 * innerRadius;
            vertices[dst + 1] = sinA1 * innerRadius;
            vertices[dst + 2] = 0;
            vertices[dst + 3] = t1;
            dst += componentCount;

			angle = a1;
		}

		// dst ends equal to vertices.length; each float takes 4 bytes, so the buffer is sized to
		// hold exactly the mesh.
		ByteOrder byteOrder = ByteOrder.nativeOrder();
		vertexBuffer = ByteBuffer.allocateDirect(dst * 4).order(byteOrder).asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	}
	
	private void createProgramAndUpload () {
		// shader and renderer come from GlDisplayObject; no defines are passed.
		shader = renderer.getShaderManager().loadShader(renderer, "shaders/rainbow.glsl", Collections.<String>emptySet());
	}
	
	/**
	 * Exact float comparison: only a changed value triggers a rebuild, so repeated calls with the
	 * same angles cost nothing.
	 */
	public void setAngles (float start, float end) {
		if (this.startAngle == start && this.endAngle == end) return;
		this.startAngle = start;
		this.endAngle = end;
		
		rebuildMesh();
	}
	
	public void setRadius (float radius) {
		if (this.radius == radius) return;
		this.radius = radius;
		
		rebuildMesh();
	}

	@Override
	public void doInit() {
		// The shader is loaded first; rebuildMesh itself makes no GL calls, so setters used before
		// init still leave a ready buffer.
		createProgramAndUpload();
		
		rebuildMesh();
	}
	
	@Override
	public void doRender(float[] pvMatrix) {
		// Nothing is drawn until the texture has loaded and a mesh exists.
		if (!texture.isLoaded()) return;
		texture.bind(0);
		if (vertexBuffer == null) return;
		shader.useProgram();
		shader.setMatrix4("uMVMatrix", pvMatrix, 1);
		
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glEnableVertexAttribArray(0);
		// Attribute 0 reads 4 floats per vertex with a 16-byte stride, from the start of the
		// buffer.
		GLES20.glVertexAttribPointer(0, 4, GLES20.GL_FLOAT, false, 16, vertexBuffer.position(0));
		requestColorTransform();

        // First pass: with GL_DST_COLOR, GL_ZERO the framebuffer becomes source × destination,
        // using a white colour at 0.4 of the object's alpha.
        shader.setVector4("uColor", new float[]{1f, 1f, 1f, getAlpha() * 0.4f}, 1);
		GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
		// The vertex count is floats / 4, for example 3 segments × 6 = 18 vertices.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexBuffer.capacity() / componentCount);

        shader.setVector4("uColor", new float[]{0f, 0f, 0f, getAlpha() * 0.5f}, 1);
        // Second pass adds the source onto the framebuffer unscaled, using a black colour at 0.5
        // of the object's alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexBuffer.capacity() / componentCount);
		GLES20.glDisableVertexAttribArray(0);
	}

	public void setWidth (float ringWidth) {
		if (this.ringWidth == ringWidth) return;
		this.ringWidth = ringWidth;
		
		rebuildMesh();
	}
	
}
