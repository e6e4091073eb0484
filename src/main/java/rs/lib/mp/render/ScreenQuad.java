/*
 * Fills a reused direct float buffer with four interleaved vertices of x, y, u and v. It then
 * points GL attributes 0 and 1 into that buffer with a 16-byte stride, draws the four vertices as
 * a strip and disables both attributes.
 */
package rs.lib.mp.render;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import rs.lib.mp.display.Rectangle;

/**
 * Draws one rectangle with the shader in use: clip-space positions on attrib0 and texture
 * coordinates on attrib1, as a triangle strip.
 */
public final class ScreenQuad {
    private final float[] vertices = new float[16];
    /**
     * Direct memory in native byte order, because GL reads client-side vertex arrays from native
     * memory; 16 floats are four vertices of four floats.
     */
    private final FloatBuffer buffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    /**
     * @param position the rectangle in clip space (-1..1)
     * @param uv the texture rectangle (0..1)
     */
    public final void draw(Rectangle position, Rectangle uv) {
        float x1 = position.getX();
        float y1 = position.getY();
        float x2 = x1 + position.getWidth();
        float y2 = y1 + position.getHeight();
        float u1 = uv.getX();
        float v1 = uv.getY();
        float u2 = u1 + uv.getWidth();
        float v2 = v1 + uv.getHeight();
        float[] v = this.vertices;
        // The corners go (x1,y1), (x2,y1), (x1,y2), (x2,y2), so the strip's triangles 0-1-2 and
        // 1-2-3 together cover the rectangle.
        v[0] = x1; v[1] = y1; v[2] = u1; v[3] = v1;
        v[4] = x2; v[5] = y1; v[6] = u2; v[7] = v1;
        v[8] = x1; v[9] = y2; v[10] = u1; v[11] = v2;
        v[12] = x2; v[13] = y2; v[14] = u2; v[15] = v2;
        FloatBuffer buffer = this.buffer;
        buffer.position(0);
        buffer.put(v);
        buffer.position(0);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, buffer);
        // Position 2 makes the second pointer start at the first vertex's u; the 16-byte stride
        // then steps one whole vertex.
        buffer.position(2);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, buffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the attributes stops later draws from reading this buffer through them.
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
        buffer.position(0);
    }
}
