/*
 * Draws a field of snow particles as textured quads in a single indexed GL draw, with motion
 * driven by a shader. Setters for density, mode, size, enabled and visibility drop the buffers and
 * schedule a rebuild on the main thread. That rebuild runs only while the sheet is enabled and
 * visible, and doRender draws nothing until both buffers exist. Each frame, doRender derives fall
 * direction and speed from the wind, rotates the sheet to match, advances a play-aware clock, and
 * passes the shader one scalar offset plus the tint. doInit must run first so that the shader
 * exists when rendering.
 */
package yo.lib.gl.stage.cover.snow;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.SetsKt;

import app.texture.BaseTexture;
import lib.android.util.PathUtils;

import rs.lib.mp.Flags;
import rs.lib.mp.MainThreadTask;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.thread.ValidateAction;
import rs.lib.mp.device2.DeviceMetrics;
import rs.lib.mp.display.GlDisplayObject;
import rs.lib.mp.shader.ShaderProgram;

public final class SnowSheet extends GlDisplayObject {
	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;
	private final BaseTexture texture;
	/**
	 * Multiplies each particle's size; it is read only when vertices are rebuilt, so a change
	 * shows at the next rebuild.
	 */
	private float particleScale;
	/**
	 * RGBA tint sent as uColor each frame; the array is handed out by getColorVector, so SnowBox
	 * writes into it in place.
	 */
	private final float[] colorVector;
	private float windSpeedMs;
	private String mode;
	/**
	 * Scaled timestamp of the previous frame, used to compute elapsed time per frame.
	 */
	private long prevTime;
	/**
	 * Screen dpi divided by 160; at 320 dpi it is 2, which enlarges particles, divides their count
	 * by its square and scales on-screen speed.
	 */
	private float dpiScale;
	/**
	 * Accumulated offset that keeps uConstant continuous when the speed changes.
	 */
	private float xCorrection;
	private boolean isEnabled;
	private float density;
	/**
	 * Animation clock in scaled milliseconds; it advances only while playing.
	 */
	private long time;
	private float lastSpeedPps;
	private boolean isPlay;
	/**
	 * Own copy of the visibility flag, so that setVisible ignores repeated values.
	 */
	private boolean isVisible;
	private ValidateAction validateAction;
	/**
	 * Diagonal of the last size, in pixels; while it is zero no vertices are built.
	 */
	private int length;
	private static final int PARTICLE_SIZE = 8;
	private static final int PARTICLE_TILE_COUNT = 16;
	private static final int QUAD_VERTEX_COUNT = 4;
	private static final int INDEX_COUNT_PER_QUAD = 6;
	private static final int VERTEX_LENGTH = 7;
	private static final int PIXELS_PER_METER = 40;
	public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

	public final BaseTexture getTexture() {
		return this.texture;
	}

	public final float getParticleScale() {
		return this.particleScale;
	}

	public final void setParticleScale(float value) {
		this.particleScale = value;
	}

	public final float[] getColorVector() {
		return this.colorVector;
	}

	public final float getWindSpeedMs() {
		return this.windSpeedMs;
	}

	public final void setWindSpeedMs(float windSpeedMs) {
		this.windSpeedMs = windSpeedMs;
	}

	public final void setMode(String mode) {
		if (!PathUtils.isEqual(this.mode, mode)) {
			this.mode = mode;
			this.invalidate();
		}
	}

	public final boolean isPlay() {
		return this.isPlay;
	}

	public final void setPlay(boolean isPlay) {
		this.isPlay = isPlay;
	}

	public final boolean getEnabled() {
		return this.isEnabled;
	}

	public final void setEnabled(boolean isEnabled) {
		if (this.isEnabled != isEnabled) {
			this.isEnabled = isEnabled;
			this.invalidate();
		}
	}

	public SnowSheet(BaseTexture texture) {
		super();
		Intrinsics.checkNotNullParameter(texture, "texture");
		this.texture = texture;
		this.particleScale = 1.0F;
		this.colorVector = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
		this.mode = "snow";
		this.dpiScale = 1.0F;
		this.isEnabled = true;
		this.density = 1.0F;

		this.isVisible = super.isVisible();
		// Deferred rebuild; it does no work if the sheet was disabled or hidden after the rebuild
		// was scheduled.
		this.validateAction = new ValidateAction((MainThreadTask)(new MainThreadTask() {
			@Override
			public void run() {
				if (SnowSheet.this.isEnabled && SnowSheet.this.isVisible()) {
					SnowSheet.this.totalUpdateVertices();
				}

			}
		}), "SnowSheet");

		// Timestamps divide the platform clock by Flags.scale, so the animation speeds up or slows
		// down with that factor.
		this.prevTime =(long)((double)PlatformKt.getTimeMillis() / Flags.scale);
		this.dpiScale = DeviceMetrics.getScreenDpi() / 160.0f;
	}

	public final float getDensity() {
		return this.density;
	}

	public final void setDensity(float density) {
		if (this.density != density) {
			this.density = density;
			this.invalidate();
		}
	}

	public final void setSize(int width, int height) {
		// Example: 1080 by 1920 gives sqrt(4852800) ≈ 2202.9, stored as 2202; a new size with the
		// same diagonal does not trigger a rebuild.
		int diagonal = (int)Math.sqrt(width * width + height * height);
		if (this.length != diagonal) {
			this.length = diagonal;
			this.invalidate();
		}
	}

	@Override
	public boolean isVisible() {
		return super.isVisible();
	}

	@Override
	public void setVisible(boolean isVisible) {
		if (this.isVisible != isVisible) {
			this.isVisible = isVisible;
			super.setVisible(isVisible);
			// Hiding keeps the buffers; showing invalidates so that any rebuild skipped while
			// hidden happens now.
			if (isVisible) {
				this.invalidate();
			}
		}
	}

	@Override
	protected void doDispose() {
		// Disabling clears the buffers and schedules the action, which is then cancelled and
		// disposed so nothing runs after disposal.
		this.setEnabled(false);
		this.validateAction.cancel();
		this.validateAction.dispose();
		super.doDispose();
	}

	private final void createProgramAndUpload() {
		this.shader = this.getRenderer().getShaderManager().loadShader(getRenderer(), "shaders/snow_sheet.glsl", SetsKt.emptySet());

	}

	/**
	 * With both buffers null, doRender draws nothing until the scheduled rebuild fills them again.
	 */
	private final void invalidate() {
		this.vertexBuffer = null;
		this.indexBuffer = null;
		this.validateAction.invalidate();
	}

	/**
	 * Builds every particle's quad on the CPU with random tile, size, speed, phase and x position;
	 * the shader animates them using only these values and uConstant.
	 */
	private final void totalUpdateVertices() {
		int length = this.length;
		// Nothing is built while the length is 0 or while both buffers are still present.
		if (length != 0) {
			if (this.vertexBuffer != null && this.indexBuffer != null) {
			} else {
				float side = (float)length;
				// The count grows with area and density and shrinks with dpiScale squared: side
				// 2202, density 1 and dpiScale 2 give ceil(4848804 * 0.005 / 4) = 6062 particles,
				// under the cap of 16384.
				int particleCount = (int)Math.ceil((double)(side * side) * 0.005 * (double)this.density / (double)(this.dpiScale * this.dpiScale));
				// Indices are unsigned 16-bit, so at most 65536 vertices can be addressed.
				particleCount = Math.min(particleCount, 65536 / QUAD_VERTEX_COUNT);
				int vertexFloatCount = particleCount * 4 * 7;
				float[] vertices = new float[vertexFloatCount];
				int offset = 0;

				for (int i = 0; i < particleCount; ++i) {
					float random = (float)Math.random();
					// one of 16 horizontal tiles of the particle texture
					float u1 = (float)Math.floor((double)(random * 16.0f)) / 16.0f;
					// Example: random 0.3 gives floor(4.8) / 16 = 0.25, so the quad samples u from
					// 0.25 to 0.3125.
					float u2 = u1 + 0.0625F;
					// The same random value drives tile, size and speed; with dpiScale and
					// particleScale at 1, size ranges from 3.5 pixels at 0 to 8 at 1.
					float size = 2.0f + (float)(Math.ceil(8.0) - 2.0) * (0.75F * random + 0.25F) * this.dpiScale * this.particleScale;
					float travel = side + size;
					// Equals (0.1 + 0.7 * random) / (1000 * travel), so larger random values give
					// faster particles.
					float speed = 1.0F / (1000.0f * travel / (random * 0.7F + 0.1F));
					float phase = (float)Math.random();
					// Quads start on the row y = 0, spread across x from -side/2 to side/2 around
					// the sheet origin.
					float x = (float)Math.random() * side - side / 2.0F;
					float right = x + size;
					float bottom = size + 0.0F;

					// each vertex: x, y, u, v, phase, speed, travel
					vertices[offset + 0] = x;
					vertices[offset + 1] = 0.0F;
					vertices[offset + 2] = u1;
					vertices[offset + 3] = 0.0F;
					vertices[offset + 4] = phase;
					vertices[offset + 5] = speed;
					vertices[offset + 6] = travel;
					offset += 7;

					vertices[offset + 0] = right;
					vertices[offset + 1] = 0.0F;
					vertices[offset + 2] = u2;
					vertices[offset + 3] = 0.0F;
					vertices[offset + 4] = phase;
					vertices[offset + 5] = speed;
					vertices[offset + 6] = travel;
					offset += 7;

					vertices[offset + 0] = x;
					vertices[offset + 1] = bottom;
					vertices[offset + 2] = u1;
					vertices[offset + 3] = 1.0F;
					vertices[offset + 4] = phase;
					vertices[offset + 5] = speed;
					vertices[offset + 6] = travel;
					offset += 7;

					vertices[offset + 0] = right;
					vertices[offset + 1] = bottom;
					vertices[offset + 2] = u2;
					vertices[offset + 3] = 1.0F;
					vertices[offset + 4] = phase;
					vertices[offset + 5] = speed;
					vertices[offset + 6] = travel;
					offset += 7;
				}

				int indexCount = particleCount * 6;
				short[] indices = new short[indexCount];
				int indexOffset = 0;
				int firstVertex = 0;

				// Two triangles per quad, (0,1,2) and (1,3,2), over the four vertices written
				// above in the order (x,0), (right,0), (x,bottom), (right,bottom).
				for (int i = 0; i < particleCount; ++i) {
					indices[indexOffset + 0] = (short)(firstVertex + 0);
					indices[indexOffset + 1] = (short)(firstVertex + 1);
					indices[indexOffset + 2] = (short)(firstVertex + 2);
					indices[indexOffset + 3] = (short)(firstVertex + 1);
					indices[indexOffset + 4] = (short)(firstVertex + 3);
					indices[indexOffset + 5] = (short)(firstVertex + 2);
					indexOffset += 6;
					firstVertex += 4;
					firstVertex = (short)firstVertex;
				}

				// Direct buffers in native byte order, rewound to 0, because GL reads them from
				// the current position.
				ByteOrder order = ByteOrder.nativeOrder();
				ShortBuffer shortBuffer = ByteBuffer.allocateDirect(indexCount * 2).order(order).asShortBuffer();
				shortBuffer.put(indices);
				((Buffer)shortBuffer).position(0);
				this.indexBuffer = shortBuffer;
				FloatBuffer floatBuffer = ByteBuffer.allocateDirect(vertexFloatCount * 4).order(order).asFloatBuffer();
				floatBuffer.put(vertices);
				((Buffer)floatBuffer).position(0);
				this.vertexBuffer = floatBuffer;
			}
		}
	}

	@Override
	public void doInit() {
		this.createProgramAndUpload();
		this.invalidate();
	}

	/**
	 * Draws all indices, six per particle, with attribute 0 taking x,y, attribute 1 taking u,v and
	 * attribute 2 taking phase, speed and travel.
	 */
	@Override
	public void doRender(float[] transform) {
		Intrinsics.checkNotNullParameter(transform, "transform");
		FloatBuffer vertexBuffer = this.vertexBuffer;
		ShortBuffer indexBuffer = this.indexBuffer;
		if (vertexBuffer != null && indexBuffer != null) {
			// Skips the frame until the texture has loaded.
			if (!this.texture.isLoaded()) {
				return;
			}

			this.texture.bind(0);

			ShaderProgram shader = this.shader;

			if (shader == null) {
				throw new IllegalStateException("Required value was null.");
			}

			shader.useProgram();
			shader.setMatrix4("uMVMatrix", transform, 1);

			// Standard alpha blending.
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			// Wind becomes horizontal speed at 40 pixels per meter, while vertical speed is fixed
			// at 112 times dpiScale. Example: wind 5 and dpiScale 2 give 400 and 224, a speed of
			// about 458.4, and a rotation of atan2(-400, 224) ≈ -1.06 radians.
			float speedX = this.windSpeedMs * 40 * this.dpiScale;
			float speedY = this.dpiScale * 112.0F;
			float speedPps = (float)Math.sqrt(speedX * speedX + speedY * speedY);
			double rotationX = (double)speedX;
			setRotation((float)Math.atan2(-rotationX, (double)speedY));

			long now = (long)((double)PlatformKt.getTimeMillis() / Flags.scale);
			// While paused, now stays at prevTime, so the delta is 0 and the clock stops.
			if (!this.isPlay) {
				now = this.prevTime;
			}

			int delta = (int)(now - this.prevTime);
			this.prevTime = now;
			long time = this.time + delta;
			this.time = time;
			float lastSpeedPps = this.lastSpeedPps;
			boolean sameSpeed = lastSpeedPps == speedPps;
			if (!sameSpeed) {
				// keep the particle positions continuous when the speed changes
				this.lastSpeedPps = speedPps;
				// Example: changing from speed s0 to s1 at time t adds t*(s1-s0), so time*speed -
				// xCorrection is unchanged at that frame and particles do not jump.
				this.xCorrection += time * (speedPps - lastSpeedPps);
			}

			shader.setFloat("uConstant", time * speedPps - this.xCorrection);

			// The tint is copied each frame, so changes made through getColorVector reach the
			// shader at the next draw.
			float[] color = new float[4];
			float[] colorVector = this.colorVector;
			color[0] = colorVector[0];
			color[1] = colorVector[1];
			color[2] = colorVector[2];
			color[3] = colorVector[3];
			shader.setVector4("uColor", color, 1);

			GLES20.glEnableVertexAttribArray(0);
			GLES20.glEnableVertexAttribArray(1);
			GLES20.glEnableVertexAttribArray(2);

			Buffer buffer = vertexBuffer;
			// A stride of 28 is 7 floats of 4 bytes; the attributes start at floats 0, 2 and 4 of
			// each vertex.
			GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 28, buffer.position(0));
			GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 28, buffer.position(2));
			GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 28, buffer.position(4));

			// Unsigned short indices match the 16-bit index buffer.
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);
			GLES20.glDisableVertexAttribArray(0);
			GLES20.glDisableVertexAttribArray(1);
			GLES20.glDisableVertexAttribArray(2);
			return;

		}
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
