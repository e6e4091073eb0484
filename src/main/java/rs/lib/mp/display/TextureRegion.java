/*
 * Pairs a texture with a frame rectangle. The single-argument constructor uses a frame whose width
 * and height read through to the texture's current size.
 */
package rs.lib.mp.display;

public final class TextureRegion {
	private Texture texture;
	private Rectangle frame;

	public TextureRegion(Texture texture, Rectangle frame) {
		this.texture = texture;
		this.frame = frame;
	}

	public final Rectangle getFrame() {
		return this.frame;
	}

	public final Texture getTexture() {
		return this.texture;
	}

	/**
	 * The size setters do nothing, so this frame cannot diverge from the texture's dimensions.
	 */
	private static final class TextureSizeFrame extends Rectangle {

		private final Texture texture;

		@Override
		public float getHeight() {
			return texture.getHeight();
		}

		@Override
		public float getWidth() {
			return texture.getWidth();
		}

		@Override
		public void setHeight(float height) {
		}

		@Override
		public void setWidth(float width) {
		}

		public TextureSizeFrame(Texture texture) {
			this.texture = texture;
		}
	}

	public TextureRegion(Texture texture) {
		this.texture = texture;
		this.frame = new TextureSizeFrame(texture);
	}
}
