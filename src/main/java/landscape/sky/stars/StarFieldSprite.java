/*
 * Draws a twinkling star field as one indexed batch of textured quads. doInit loads the star_sheet
 * shader and invalidates the sprite. Each validation, while the sprite is enabled and visible,
 * runs buildParticles, which scatters stars over the rows between the filled height and the
 * current height. It appends them to direct vertex and index buffers, so the field grows with the
 * sheet rather than being rebuilt. doRender draws every accumulated quad with a time uniform and
 * the sprite alpha, but only after the first build and once the texture has loaded. setVisible
 * invalidates only on a real change, so becoming visible can trigger a build.
 */
package landscape.sky.stars;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.SetsKt;

import rs.lib.mp.Flags;
import rs.lib.mp.device2.DeviceMetrics;
import rs.lib.mp.display.Texture;
import rs.lib.mp.shader.ShaderProgram;

public final class StarFieldSprite extends StarSheetBase {
    public static final Companion COMPANION = new Companion(null);
    /**
     * Set once buildParticles has filled the buffers; until then doRender draws nothing.
     */
    private boolean built;
    /**
     * Interleaved data for every star built so far, seven floats per vertex in the order written
     * by buildParticles. capacity / 7 is the vertex count and capacity / 28 is the star count.
     */
    private FloatBuffer vertexBuffer;
    /**
     * Holds six indices per star for all builds, and its capacity is the element count passed to
     * the draw call.
     */
    private ShortBuffer indexBuffer;
    /**
     * Screen dpi divided by 560, set in the constructor. The star count is divided by its square,
     * so a 280 dpi screen (scale 0.5) gets four times as many stars for the same pixel area.
     */
    private float scale = 1.0f;
    /**
     * Own copy of the visibility, seeded from the superclass at construction and updated by
     * setVisible; isVisible returns it.
     */
    private boolean visibleState;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public StarFieldSprite(Texture texture) {
        super(texture);
        this.scale = DeviceMetrics.getScreenDpi() / 560.0f;
        this.visibleState = super.isVisible();
    }

    private final void createProgramAndUpload() {
        // Stores the program in the inherited shader field, which doRender requires to be
        // non-null.
        shader = getRenderer().getShaderManager().load(getRenderer(), "shaders/star_sheet.glsl", SetsKt.emptySet());
    }

    // Adds stars for the rows below the already filled height and appends them to the GL buffers.
    private final void buildParticles() {
        // With zero width there is nothing to scatter, and the filled height stays unchanged for a
        // later validation.
        if (getWidth() == 0) {
            return;
        }
        // Only rows not yet covered get stars; for example, height 800 with 500 rows filled gives
        // 300 new rows.
        int newRows = getHeight() - getFilledHeight();
        int area = getWidth() * newRows;
        // A height below the filled height gives a negative area, which adds nothing and does not
        // lower the filled height.
        if (area < 0) {
            return;
        }
        float scale = this.scale;
        // For example, width 1000, 300 new rows, density 1 and scale 1 give ceil(1000 × 300 ×
        // 0.002) = 600 stars.
        int count = (int) Math.ceil(area * 0.002 * getDensity() / (scale * scale));
        // Indices are unsigned 16-bit, so all builds together stay within 16384 stars.
        count = Math.min(count, 16384 - (this.vertexBuffer != null ? this.vertexBuffer.capacity() / 28 : 0));
        // A count of zero (no new rows, zero density or the cap reached) leaves both buffers and
        // the filled height untouched.
        if (count == 0) {
            return;
        }
        // 4 vertices per star, 7 floats per vertex: x, y, u, v, phase, period, brightness
        float[] vertices = new float[count * 4 * 7];
        int offset = 0;
        for (int n = 0; n < count; n++) {
            // x is a whole pixel in [0, width). y is a whole row from -filledHeight down to
            // -(filledHeight + newRows - 1), so each build places its stars in negative y beyond
            // the earlier band.
            float x = (int) Math.floor(Math.random() * getWidth());
            float y = -getFilledHeight() - (int) Math.floor(Math.random() * newRows);
            float periodRandom = (float) Math.random();
            float phaseRandom = (float) Math.random();
            // The period is a whole number from 15000 up to just under 30000, and the phase is a
            // random offset within it; for example, periodRandom 0.5 gives 22500.
            float period = (int) ((periodRandom * 15.0f + 15.0f) * 1000.0f);
            float phase = phaseRandom * period;
            // The quad side ranges from 0.5 to just under 1.49.
            float size = (float) (0.5f + Math.random() * 0.99f);
            float brightness;
            // phaseRandom is reused here, so stars whose phase lies in the last 5% of their
            // period, about 5% of them, are always at full brightness. The rest get 0.3 to 1.0.
            if (phaseRandom < 0.95f) {
                brightness = (float) (0.3f + Math.random() * 0.7f);
            } else {
                brightness = 1.0f;
            }
            // The corners are written as (x, y) with uv 0,0, then (x+size, y) with 1,0, then (x,
            // y+size) with 0,1, then (x+size, y+size) with 1,1. Each corner repeats the star's
            // phase, period and brightness so the shader sees them per vertex.
            vertices[offset + 0] = x;
            vertices[offset + 1] = y;
            vertices[offset + 2] = 0.0f;
            vertices[offset + 3] = 0.0f;
            vertices[offset + 4] = phase;
            vertices[offset + 5] = period;
            vertices[offset + 6] = brightness;
            offset += 7;
            float right = x + size;
            vertices[offset + 0] = right;
            vertices[offset + 1] = y;
            vertices[offset + 2] = 1.0f;
            vertices[offset + 3] = 0.0f;
            vertices[offset + 4] = phase;
            vertices[offset + 5] = period;
            vertices[offset + 6] = brightness;
            offset += 7;
            vertices[offset + 0] = x;
            float bottom = y + size;
            vertices[offset + 1] = bottom;
            vertices[offset + 2] = 0.0f;
            vertices[offset + 3] = 1.0f;
            vertices[offset + 4] = phase;
            vertices[offset + 5] = period;
            vertices[offset + 6] = brightness;
            offset += 7;
            vertices[offset + 0] = right;
            vertices[offset + 1] = bottom;
            vertices[offset + 2] = 1.0f;
            vertices[offset + 3] = 1.0f;
            vertices[offset + 4] = phase;
            vertices[offset + 5] = period;
            vertices[offset + 6] = brightness;
            offset += 7;
        }
        short[] indices = new short[count * 6];
        FloatBuffer existingVertices = this.vertexBuffer;
        // Indices continue from the existing vertex count, so the new quads point at vertices
        // appended after the old ones. The short casts wrap above 32767, but the bit pattern is
        // still read as unsigned 16-bit.
        short index = existingVertices != null ? (short) (existingVertices.capacity() / 7) : 0;
        int indexOffset = 0;
        for (int n = 0; n < count; n++) {
            // Each quad is two triangles, corners (0, 1, 2) and (1, 3, 2), which share the 1–2
            // diagonal.
            indices[indexOffset + 0] = (short) (index + 0);
            short second = (short) (index + 1);
            indices[indexOffset + 1] = second;
            short third = (short) (index + 2);
            indices[indexOffset + 2] = third;
            indices[indexOffset + 3] = second;
            indices[indexOffset + 4] = (short) (index + 3);
            indices[indexOffset + 5] = third;
            indexOffset += 6;
            index = (short) (index + 4);
        }
        ByteOrder nativeOrder = ByteOrder.nativeOrder();
        // GL reads these buffers directly, so they are allocated as direct buffers in native byte
        // order.
        if (this.vertexBuffer == null) {
            this.vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(nativeOrder).asFloatBuffer();
        } else {
            ((Buffer) this.vertexBuffer).position(0);
            float[] oldVertices = new float[this.vertexBuffer.capacity()];
            ((Buffer) this.vertexBuffer).position(0);
            this.vertexBuffer.get(oldVertices);
            this.vertexBuffer = ByteBuffer.allocateDirect((oldVertices.length + vertices.length) * 4).order(nativeOrder).asFloatBuffer();
            ((Buffer) this.vertexBuffer).position(0);
            this.vertexBuffer.put(oldVertices);
        }
        this.vertexBuffer.put(vertices);
        ((Buffer) this.vertexBuffer).position(0);
        if (this.indexBuffer == null) {
            this.indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(nativeOrder).asShortBuffer();
        } else {
            ((Buffer) this.indexBuffer).position(0);
            short[] oldIndices = new short[this.indexBuffer.capacity()];
            ((Buffer) this.indexBuffer).position(0);
            this.indexBuffer.get(oldIndices);
            this.indexBuffer = ByteBuffer.allocateDirect((oldIndices.length + indices.length) * 2).order(nativeOrder).asShortBuffer();
            ((Buffer) this.indexBuffer).position(0);
            this.indexBuffer.put(oldIndices);
        }
        // Both buffers end at position 0, because glDrawElements in doRender reads the index
        // buffer from its current position.
        this.indexBuffer.put(indices);
        ((Buffer) this.indexBuffer).position(0);
        // Advancing the filled height marks these rows as done, so the next validation adds stars
        // only for further growth.
        setFilledHeight(getFilledHeight() + newRows);
        this.built = true;
    }

    @Override
    protected void doDispose() {
        getValidation().cancel();
        getValidation().dispose();
        super.doDispose();
    }

    @Override
    public void doInit() {
        // The shader must exist before the first draw, and invalidate schedules the validation
        // that builds the first stars.
        createProgramAndUpload();
        invalidate();
    }

    @Override
    public void doRender(float[] transform) {
        // Nothing is drawn until one build has run and the texture has loaded.
        if (!this.built) {
            return;
        }
        if (!getTexture().isLoaded()) {
            return;
        }
        getTexture().bind(0);
        ShaderProgram shader = this.shader;
        if (shader == null) {
            throw new IllegalStateException("Required value was null.");
        }
        shader.use();
        shader.setMatrix4("uMVMatrix", transform, 1);
        GLES20.glEnable(3042);
        GLES20.glBlendFunc(770, 771);
        // Attributes 0 to 4 take position (2 floats), uv (2 floats), phase, period and brightness.
        // The stride of 28 bytes is one 7-float vertex, and position(n) starts each pointer n
        // floats into it.
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glEnableVertexAttribArray(3);
        GLES20.glEnableVertexAttribArray(4);
        GLES20.glVertexAttribPointer(0, 2, 5126, false, 28, ((Buffer) this.vertexBuffer).position(0));
        GLES20.glVertexAttribPointer(1, 2, 5126, false, 28, ((Buffer) this.vertexBuffer).position(2));
        GLES20.glVertexAttribPointer(2, 1, 5126, false, 28, ((Buffer) this.vertexBuffer).position(4));
        GLES20.glVertexAttribPointer(3, 1, 5126, false, 28, ((Buffer) this.vertexBuffer).position(5));
        GLES20.glVertexAttribPointer(4, 1, 5126, false, 28, ((Buffer) this.vertexBuffer).position(6));
        // Wall-clock milliseconds are divided by Flags.timeSpeed and wrapped at 3600000, so uTime
        // stays in int range. With timeSpeed 1 it restarts once an hour.
        double time = System.currentTimeMillis();
        double timeSpeed = Flags.timeSpeed;
        shader.setInt("uTime", (int) ((long) (time / timeSpeed) % 3600000));
        shader.setInt("uBlinkPeriod", 1000);
        shader.setFloat("uAlpha", getAlpha());
        // Draws all indices from every build in one call, using the index buffer's capacity as the
        // count.
        GLES20.glDrawElements(4, this.indexBuffer.capacity(), 5123, this.indexBuffer);
        // The attributes are disabled after the draw, so later draws do not inherit this buffer
        // layout.
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(2);
        GLES20.glDisableVertexAttribArray(3);
        GLES20.glDisableVertexAttribArray(4);
    }

    @Override
    public void doValidate() {
        // While the sprite is disabled or hidden no stars are added and the filled height is
        // unchanged, so the missing rows are filled by a later validation.
        if (isEnabled() && isVisible()) {
            buildParticles();
        }
    }

    @Override
    public boolean isVisible() {
        // Returns the tracked flag rather than asking the superclass, so it reflects the last
        // value passed to setVisible.
        return this.visibleState;
    }

    @Override
    public void setVisible(boolean value) {
        // The superclass is always updated, but invalidate runs only on a real change, so
        // repeating the same value causes no extra validation.
        super.setVisible(value);
        if (this.visibleState == value) {
            return;
        }
        this.visibleState = value;
        invalidate();
    }
}
