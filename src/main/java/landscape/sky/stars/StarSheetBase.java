/*
 * Holds the size, frame, fill and flag state that star sheet drawing depends on, and routes
 * changes into a Validator built around the subclass's doValidate(). setSize and setEnabled
 * invalidate only on a real change, while setPlay just records the flag.
 */
package landscape.sky.stars;

import rs.lib.mp.MpRunnable;
import rs.lib.mp.display.GlDisplayObject;
import rs.lib.mp.display.Texture;
import rs.lib.mp.validation.Validator;

/**
 * Base class for texture sheet that contains all stars.
 */
public abstract class StarSheetBase extends GlDisplayObject {

	private int width;
	private int height;
	private int frameIndex;
	private boolean play;
	private final Texture texture;
	private boolean enabled = true;
	private float density = 1.0F;
	/**
	 * Rows from the top that already hold particles.
	 */
	private int filledHeight;
	private Validator validation;
	/**
	 * Bridges the Validator to the abstract doValidate(), so subclasses implement only the
	 * drawing.
	 */
	private final MpRunnable validateTask = new MpRunnable() {

		@Override
		public void run() {
			doValidate();
		}
	};

	public StarSheetBase(Texture texture) {
		super();
		this.texture = texture;

		validation = new Validator(validateTask, "StarSheet");

	}

	/**
	 * Validate to display updated graphics.
	 */
	public abstract void doValidate();

	private final void resetFrame() {
		// Frame 0 restarts the sheet; subclasses read and advance it through getFrameIndex and
		// setFrameIndex.
		this.frameIndex = 0;
		this.invalidate();
	}

	protected final int getFrameIndex() {
		return this.frameIndex;
	}

	protected final Validator getValidation() {
		return this.validation;
	}

	protected final void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}

	public final Texture getTexture() {
		return this.texture;
	}

	public final float getDensity() {
		return this.density;
	}

	protected final int getFilledHeight() {
		return this.filledHeight;
	}

	protected final void setFilledHeight(int value) {
		this.filledHeight = value;
	}

	protected final int getHeight() {
		return this.height;
	}

	protected final int getWidth() {
		return this.width;
	}

	protected final void invalidate() {
		this.validation.invalidate();
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			this.invalidate();
		}
	}

	public final void setPlay(boolean play) {
		this.play = play;
	}

	public final void setSize(int width, int height) {
		if (this.width != width || this.height != height) {
			// Only a width change resets the frame: 800x600 to 800x700 keeps the frame index,
			// while 1024x600 resets it to 0. Either change invalidates.
			if (this.width != width) {
				this.width = width;
				this.resetFrame();
			}

			this.height = height;
			this.invalidate();
		}
	}
}
