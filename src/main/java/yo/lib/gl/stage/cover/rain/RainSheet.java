/*
 * Draws a sheet of falling rain streaks as textured quads in one GL draw call. The geometry is
 * built lazily on the main thread through a ValidateAction: changes to size and density drop both
 * buffers and invalidate, and the task rebuilds them only while the sheet is enabled and visible.
 * Each quad carries its own phase, speed, travel distance and alpha. doRender changes only
 * uniforms and the rotation each frame, passing a single time-driven value in uData and turning
 * the sheet to follow the combined wind and fall direction. doInit loads the shader and starts the
 * clock, and it must run before rendering.
 */
package yo.lib.gl.stage.cover.rain;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import kotlin.collections.SetsKt;

import app.texture.BaseTexture;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;
import rs.lib.mp.MainThreadTask;
import rs.lib.mp.thread.ValidateAction;
import rs.lib.mp.device2.DeviceMetrics;
import rs.lib.mp.display.GlDisplayObject;
import rs.lib.mp.display.PointF;
import rs.lib.mp.shader.ShaderProgram;

public final class RainSheet extends GlDisplayObject {
    private static final int PARTICLE_WIDTH = 5;
    private static final int PARTICLE_HEIGHT = 70;
    /**
     * Vertical fall speed; doRender converts it to pixels through PIXELS_PER_METER.
     */
    private static final float DROP_SPEED = 13f;
    private static final int PARTICLE_TILE_COUNT = 1;

    private static final float PIXELS_PER_METER = 70f;
    private static final int QUAD_VERTEX_COUNT = 4;
    /**
     * Floats per vertex, which matches the 8 * 4 byte stride used for every attribute pointer in
     * doRender.
     */
    private static final int VERTEX_LENGTH = 8;
    private static final int INDEX_COUNT_PER_QUAD = 6;

    public static final Companion Companion = new Companion();

    private final BaseTexture texture;
    private float windSpeedMs;
    private float dpiScale = 1f;
    private float density = 1f;
    /**
     * Diagonal of the view from setSize, used as both the width and height of the square area
     * filled with drops, so the sheet still covers the view when it is rotated.
     */
    private int length;
    private boolean isVisible = true;
    private boolean isEnabled = true;
    private boolean isPlay;
    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;
    private ValidateAction validateAction;
    private long time;
    private long prevTime;
    /**
     * The speed used in the last frame, compared against the new speed to keep uData continuous.
     */
    private float lastSpeedPps;
    private float xCorrection;

    public RainSheet(BaseTexture texture) {
        super();
        this.texture = texture;
        // Runs on the main thread, and only when enabled and visible. Otherwise the buffers stay
        // null and doRender draws nothing.
        this.validateAction = new ValidateAction(new MainThreadTask() {
            @Override
            public void run() {
                if(RainSheet.this.isEnabled() && RainSheet.this.isVisible()) {
                    RainSheet.this.totalUpdateVertices();
                }
            }
        }, "RainSheet");
        // At 480 dpi this gives 3, and the later division by 3 then leaves particle sizes and
        // speeds unscaled.
        this.dpiScale = DeviceMetrics.getScreenDpi() / 160f;
    }

    private void createProgramAndUpload() {
        this.shader = this.getRenderer().getShaderManager().loadShader(this.getRenderer(), "shaders/rain_sheet.glsl", SetsKt.emptySet());
    }

    private void invalidate() {
        this.validateAction.invalidate();
    }

    /**
     * Clearing both buffers is what lets totalUpdateVertices get past its early return;
     * invalidate() alone does not force a rebuild.
     */
    private void invalidateBuffers() {
        this.vertexBuffer = null;
        this.indexBuffer = null;
        this.validateAction.invalidate();
    }

    /**
     * Builds one quad per drop plus the index list, then copies both into direct buffers. It does
     * nothing when there is no size yet or when both buffers already exist.
     */
    private void totalUpdateVertices() {
        int length = this.length;
        if (length == 0) {
            return;
        }
        if (this.vertexBuffer != null && this.indexBuffer != null) {
            return;
        }
        float width = length;
        float height = length;
        // Roughly 6 drops per 1000 square pixels, scaled by density and divided by dpiScale
        // squared; a length of 1000 with density 1 and dpiScale 3 gives ceil(6000) / 9 = 666
        // drops.
        double d = Math.ceil(width * height * 0.001f * 3 * 2 * this.density);
        double d2 = this.dpiScale * this.dpiScale;
        int n = (int) (d / d2);
        // An oversized count is reported with its inputs, then clamped instead of thrown.
        if (n > 50000) {
            CrashReporter.Companion object = CrashReporter.Companion;
            object.setFloatKey("width", width);
            object.setFloatKey("height", height);
            object.setFloatKey("myDpiScale", this.dpiScale);
            object.setFloatKey("myDensity", this.density);
            object.setIntKey("n", n);
            object.reportError(new IllegalStateException("Too many rain particles"));
            n = 50000;
        }
        // Indices are unsigned 16-bit, so at most 65536 vertices can be addressed.
        n = Math.min(n, 65536 / QUAD_VERTEX_COUNT);
        float particleWidth = (float) PARTICLE_WIDTH * this.dpiScale / 3f;
        float particleHeight = (float) PARTICLE_HEIGHT * this.dpiScale / 3f;
        PointF topLeft = new PointF(-particleWidth / 2f, 0.0f);
        PointF topRight = new PointF(particleWidth / 2f, 0.0f);
        PointF bottomLeft = new PointF(-particleWidth / 2f, particleHeight);
        PointF bottomRight = new PointF(particleWidth / 2f, particleHeight);
        int tileCount = PARTICLE_TILE_COUNT;
        // At dpiScale 3 the particle is 5 px wide, so tilesWidth is 5, the next power of two is 8,
        // and each tile spans u = 5 / 8 = 0.625.
        int tilesWidth = (int) ((float) tileCount * particleWidth);
        // texture coordinate width of one particle tile
        float tileWidthU = (float) tilesWidth / Companion.getNextPowerOfTwo(tilesWidth) / tileCount;
        int vertexFloatCount = n * QUAD_VERTEX_COUNT * VERTEX_LENGTH;
        try {
            float[] vertices = new float[vertexFloatCount];
            int offset = 0;
            for (int i = 0; i < n; i++) {
                float speedRandom = (float) Math.random();
                float u0 = tileWidthU * 0.0f;
                float u1 = u0 + tileWidthU;
                // Spreads drops evenly across [-width/2, width/2), centred on the origin that the
                // rotation turns about.
                float dropX = (float) (Math.random() * (double) width - (double) (width / 2.0f));
                // Adding the streak length lets a drop leave the area completely before its cycle
                // repeats.
                float travel = height + particleHeight;
                float phase = (float) Math.random();
                // The fastest drops (speedRandom near 1) cover the travel distance twice as fast as
                // the slowest.
                float speed = 1.0f / (1000f * travel / (speedRandom * 2.0f + 2.0f));
                // Alpha lies in [0.75, 1), and the two top vertices get half of it, so each streak
                // fades toward its top.
                float alpha = (float) (Math.random() * 0.25 + 0.75);
                float topAlpha = 0.5f * alpha;
                // vertex layout: x, y, u, v, phase, speed, travel distance, alpha
                vertices[offset] = topLeft.x + dropX;
                vertices[offset + 1] = topLeft.y + 0.0f;
                vertices[offset + 2] = u0;
                vertices[offset + 3] = 0.0f;
                vertices[offset + 4] = phase;
                vertices[offset + 5] = speed;
                vertices[offset + 6] = travel;
                vertices[offset + 7] = topAlpha;
                offset += 8;
                vertices[offset] = topRight.x + dropX;
                vertices[offset + 1] = topRight.y + 0.0f;
                vertices[offset + 2] = u1;
                vertices[offset + 3] = 0.0f;
                vertices[offset + 4] = phase;
                vertices[offset + 5] = speed;
                vertices[offset + 6] = travel;
                vertices[offset + 7] = topAlpha;
                offset += 8;
                vertices[offset] = bottomLeft.x + dropX;
                vertices[offset + 1] = bottomLeft.y + 0.0f;
                vertices[offset + 2] = u0;
                vertices[offset + 3] = 1.0f;
                vertices[offset + 4] = phase;
                vertices[offset + 5] = speed;
                vertices[offset + 6] = travel;
                vertices[offset + 7] = alpha;
                offset += 8;
                vertices[offset] = dropX + bottomRight.x;
                vertices[offset + 1] = bottomRight.y + 0.0f;
                vertices[offset + 2] = u1;
                vertices[offset + 3] = 1.0f;
                vertices[offset + 4] = phase;
                vertices[offset + 5] = speed;
                vertices[offset + 6] = travel;
                vertices[offset + 7] = alpha;
                offset += 8;
            }
            // Two triangles per quad, (0,1,2) and (1,3,2), which share the 1–2 diagonal.
            int indexCount = n * INDEX_COUNT_PER_QUAD;
            short[] indices = new short[indexCount];
            int indexOffset = 0;
            offset = 0;
            for (int i = 0; i < n; i++) {
                // The largest offset is 4 * 16384 - 1 = 65535; it wraps to a negative short but is
                // read back as unsigned because the draw uses GL_UNSIGNED_SHORT.
                indices[indexOffset] = (short) (offset + 0);
                indices[indexOffset + 1] = (short) (offset + 1);
                indices[indexOffset + 2] = (short) (offset + 2);
                indices[indexOffset + 3] = (short) (offset + 1);
                indices[indexOffset + 4] = (short) (offset + 3);
                indices[indexOffset + 5] = (short) (offset + 2);
                indexOffset += 6;
                offset += 4;
            }
            // GL client-side arrays need direct buffers in native byte order. Each buffer's
            // position is reset to 0 after the put so reads start at the first element.
            ByteOrder byteOrder = ByteOrder.nativeOrder();
            ShortBuffer shortBuffer = ByteBuffer.allocateDirect(indexCount * 2).order(byteOrder).asShortBuffer();
            shortBuffer.put(indices);
            ((java.nio.Buffer) shortBuffer).position(0);
            this.indexBuffer = shortBuffer;
            FloatBuffer floatBuffer = ByteBuffer.allocateDirect(vertexFloatCount * 4).order(byteOrder).asFloatBuffer();
            floatBuffer.put(vertices);
            ((java.nio.Buffer) floatBuffer).position(0);
            this.vertexBuffer = floatBuffer;
        }
        catch (OutOfMemoryError outOfMemoryError) {
            CrashReporter.Companion.logInt("n", n);
            throw outOfMemoryError;
        }
    }

    @Override
    protected void doDispose() {
        // Disables the sheet and cancels any pending rebuild before the base class disposes
        // itself.
        this.setEnabled(false);
        this.validateAction.cancel();
        this.validateAction.dispose();
        super.doDispose();
    }

    @Override
    public void doInit() {
        // Clock in milliseconds divided by Flags.scale; doRender reads the same clock, so frame
        // deltas use the same scale.
        this.prevTime = (long) ((double) System.currentTimeMillis() / (double) Flags.scale);
        this.createProgramAndUpload();
        // Forces the geometry to be rebuilt after init, once a size is known.
        this.invalidateBuffers();
    }

    @Override
    public void doRender(float[] elements) {
        // Rendering is skipped while hidden, while a buffer is missing or empty, or before the
        // texture has loaded.
        if (!this.isVisible()) {
            return;
        }
        FloatBuffer floatBuffer = this.vertexBuffer;
        ShortBuffer shortBuffer = this.indexBuffer;
        if (floatBuffer == null || shortBuffer == null) return;

        floatBuffer.rewind();
        if(!floatBuffer.hasRemaining() ) return;

        if ((!this.texture.isLoaded())) {
            return;
        }

        this.texture.bind(0);
        ShaderProgram shaderProgram = this.shader;
        if (shaderProgram == null) {
            throw new IllegalStateException("Required value was null.");
        }
        shaderProgram.useProgram();
        shaderProgram.setMatrix4("uMVMatrix", elements, 1);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // With dpiScale 3 and no wind, speedX is 0 and speedY is 13 * 70 = 910, so the rotation is
        // 0. A wind of 5 m/s gives speedX 350 and a rotation of atan2(-350, 910), about -0.367
        // rad.
        float windPx = this.windSpeedMs * PIXELS_PER_METER;
        float dpiScale = this.dpiScale;
        float dpiDivisor = 3;
        float speedX = windPx * dpiScale / dpiDivisor;
        float speedY = dpiScale * (DROP_SPEED * PIXELS_PER_METER) / dpiDivisor;
        float speed = (float) Math.sqrt(speedX * speedX + speedY * speedY);
        this.setRotation((float) Math.atan2(-speedX, speedY));
        long now = (long) ((double) System.currentTimeMillis() / (double) Flags.scale);
        // While paused, now equals prevTime, so delta is 0 and the animation time stays frozen.
        if (!this.isPlay) {
            now = this.prevTime;
        }
        int delta = (int) (now - this.prevTime);
        this.prevTime = now;
        if (this.time < 0) {
            this.time = 0;
        }
        this.time += delta;
        // wrap the time to keep the shader value small
        if (this.time > 268435455) {
            this.time = 0;
        }
        float lastSpeedPps = this.lastSpeedPps;
        // Without this step, a speed change at a large time would jump every drop. Going from
        // speed 2 to speed 3 at time 100 adds 100 to xCorrection, so uData stays at 200.
        if (lastSpeedPps != speed) {
            this.lastSpeedPps = speed;
            // keep the drop positions continuous when the speed changes
            this.xCorrection += (float) this.time * (speed - lastSpeedPps);
        }
        shaderProgram.setFloat("uData", this.time * speed - this.xCorrection);
        shaderProgram.setFloat("uAlpha", this.getAlpha());
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glEnableVertexAttribArray(3);
        GLES20.glEnableVertexAttribArray(4);
        GLES20.glEnableVertexAttribArray(5);
        // Every attribute shares the 32-byte stride. position(k) starts attribute k floats into
        // each vertex, giving x,y, then u,v, then phase, speed, travel and alpha at locations 0 to
        // 5.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 8 * 4, floatBuffer.position(0));
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 8 * 4, floatBuffer.position(2));
        GLES20.glVertexAttribPointer(2, 1, GLES20.GL_FLOAT, false, 8 * 4, floatBuffer.position(4));
        GLES20.glVertexAttribPointer(3, 1, GLES20.GL_FLOAT, false, 8 * 4, floatBuffer.position(5));
        GLES20.glVertexAttribPointer(4, 1, GLES20.GL_FLOAT, false, 8 * 4, floatBuffer.position(6));
        GLES20.glVertexAttribPointer(5, 1, GLES20.GL_FLOAT, false, 8 * 4, floatBuffer.position(7));
        // The whole index buffer is drawn.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, shortBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, shortBuffer);
        // Disabling the arrays keeps later draws from reading this client-side vertex data.
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(2);
        GLES20.glDisableVertexAttribArray(3);
        GLES20.glDisableVertexAttribArray(4);
        GLES20.glDisableVertexAttribArray(5);
    }

    public final float getDensity() {
        return this.density;
    }

    public final float getWindSpeedMs() {
        return this.windSpeedMs;
    }

    public final boolean isEnabled() {
        return this.isEnabled;
    }

    public final boolean isPlay() {
        return this.isPlay;
    }

    @Override
    public boolean isVisible() {
        return super.isVisible();
    }

    /**
     * Setting an equal value is ignored. Any other value drops the buffers, because the drop count
     * depends on density.
     */
    public final void setDensity(float f) {
        if (this.density == f) {
            return;
        }
        this.density = f;
        this.invalidateBuffers();
    }

    public final void setEnabled(boolean b) {
        if (this.isEnabled == b) {
            return;
        }
        this.isEnabled = b;
        // Re-enabling schedules validation, which rebuilds any buffers that were dropped while the
        // sheet was disabled.
        this.invalidate();
    }

    public final void setPlay(boolean b) {
        this.isPlay = b;
    }

    public final void setSize(int width, int height) {
        // A 1920x1080 view gives sqrt(4852800) = 2202.9, truncated to 2202. Only a change in the
        // diagonal triggers a rebuild.
        int diagonal = (int) Math.sqrt(width * width + height * height);
        if (this.length == diagonal) {
            return;
        }
        this.length = diagonal;
        this.invalidateBuffers();
    }

    @Override
    public void setVisible(boolean b) {
        if (this.isVisible == b) {
            return;
        }
        this.isVisible = b;
        super.setVisible(b);
        // Only becoming visible schedules validation; hiding the sheet leaves the buffers as they
        // are.
        if (b) {
            this.invalidate();
        }
    }

    public final void setWindSpeedMs(float f) {
        // No invalidation is needed here, because doRender reads the wind speed every frame.
        this.windSpeedMs = f;
    }

    public static final class Companion {
        private Companion() {
        }
        /**
         * Smears the highest set bit of n - 1 into every lower bit, then adds 1. For 5: 4 becomes
         * 7, which returns 8. An exact power returns itself, so 8 returns 8.
         */
        private final int getNextPowerOfTwo(int n) {
            n = n - 1;
            n |= n >> 1;
            n |= n >> 2;
            n |= n >> 4;
            n |= n >> 8;
            return 1 + (n |= n >> 16);
        }
    }

}
