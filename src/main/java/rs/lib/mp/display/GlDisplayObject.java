/*
 * Base for display objects drawn directly with GL. On the first render, or the first render after
 * the surface is dropped, it registers a listener on the renderer's lateDispatcher and calls
 * doInit. Each render combines the world transform with the renderer's optional view transform and
 * the projection into a 4x4 matrix for doRender. The surface-dropped listener calls drop, which
 * clears the initialized flag so the next render initializes again. doDispose releases the shader
 * through the renderer's draw state only when initialized. Scratch matrices are fields reused
 * across calls.
 */
package rs.lib.mp.display;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.shader.ShaderProgram;

/**
 * This display object has special render method to redefine in children.
 */
public abstract class GlDisplayObject extends DisplayObject {
	public Renderer renderer;
	private boolean isGlInitialized;
	protected ShaderProgram shader;

	private final float[] tempTransform;
	private final float[] transpose;
	private final float[] transform4;

	private final LibEventListener<Object> onSurfaceDropped;

	/**
	 * Render display object. Before rendering determine if it is rendered first time. If so call do
	 * GlInit methods.
	 *
	 * @param renderer renderer
	 * @param projection transform (usually projection) matrix
	 */
	public final void render(Renderer renderer, float[] projection) {
		if (!this.isGlInitialized) init(renderer);
		float[] worldTransform = getWorldTransform();
		float[] viewTransform = renderer.viewTransform;
		if (viewTransform != null) {
			float[] tempTransform = this.tempTransform;
			if (viewTransform == null) throw new IllegalStateException("Required value was null.");

			// Composes view times world as 2D affine matrices stored row-major in entries 0 to 5,
			// with the bottom row implied. For example, a view translation of 10 in x (v2=10)
			// applied to a world translation of 5 (w2=5) gives temp[2]=15.
			tempTransform[0] = viewTransform[0] * worldTransform[0] + viewTransform[1] * worldTransform[3];
			tempTransform[1] = viewTransform[0] * worldTransform[1] + viewTransform[1] * worldTransform[4];
			tempTransform[2] = viewTransform[0] * worldTransform[2] + viewTransform[1] * worldTransform[5] + viewTransform[2];
			tempTransform[3] = viewTransform[3] * worldTransform[0] + viewTransform[4] * worldTransform[3];
			tempTransform[4] = viewTransform[3] * worldTransform[1] + viewTransform[4] * worldTransform[4];
			tempTransform[5] = viewTransform[3] * worldTransform[2] + viewTransform[4] * worldTransform[5] + viewTransform[5];

			worldTransform = tempTransform;
		}
		Matrices matrices = Matrices.INSTANCE;
		// transform4 is copied into transpose before it is overwritten with the final product, so
		// these three calls must stay in this order.
		matrices.toMat4(worldTransform, this.transform4);
		matrices.copyTransposed(this.transpose, 0, this.transform4, 0);
		matrices.multiply3x3(this.transform4, projection, this.transpose);
		doRender(this.transform4);
	}

	private final void drop() {
		this.isGlInitialized = false;
		getRenderer().lateDispatcher.remove(this.onSurfaceDropped);
	}

	private final void init(Renderer renderer) {
		// The flag is set and the renderer stored before doInit, so getRenderer works inside
		// doInit and later in drop and doDispose.
		this.isGlInitialized = true;
		renderer.lateDispatcher.add(this.onSurfaceDropped);

		setRenderer(renderer);
		doInit();

	}

	protected final boolean isGlInitialized() {
		return this.isGlInitialized;
	}

	@Override
	protected void doDispose() {
		// Without initialization there may be no renderer, and getRenderer would throw.
		if (this.isGlInitialized) {
			getRenderer().getDrawState().releaseProgram(this.shader, true);
			this.shader = null;
			drop();
		}
	}

	/**
	 * Called before rendering when the object is not initialized yet.
	 */

	protected abstract void doInit();

	/**
	 * Do actual rendering.
	 *
	 * @param transform product of the projection and the transposed world matrix
	 */
	protected abstract void doRender(float[] transform);

	public final Renderer getRenderer() {
		Renderer renderer = this.renderer;
		// Throws when neither render nor setRenderer has supplied a renderer.
		if (renderer != null) return renderer;
		Intrinsics.throwUninitializedPropertyAccessException("renderer");
		throw null;
	}

	protected final void setGlInitialized(boolean isGlInitialized) {
		this.isGlInitialized = isGlInitialized;
	}

	public final void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}

	public GlDisplayObject() {
		// Starts as identity; render only overwrites entries 0 to 5.
		this.tempTransform = Matrices.INSTANCE.createIdentity3x3();
		this.transpose = new float[16];
		this.transform4 = new float[16];
		// The listener keeps a reference to this object until drop removes it from the dispatcher.
		this.onSurfaceDropped = new LibEventListener<Object>() {

			@Override
			public void onEvent(Object obj) {
				GlDisplayObject.this.drop();
			}
		};
	}
}
