/*
 * Holds the texture, a filter value and an extra height for a bitmap-backed object, and declares
 * an abstract Factory that builds concrete instances. The filter starts at 2 and the extra height
 * at -1 until a caller sets them.
 */
package rs.lib.mp.display;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.task.Task2;

/**
 * Bitmap display object.
 */
public abstract class BitmapDisplayObject extends Task2 {
	public Texture texture;
	private int filter;

	private int extraHeight;

	protected BitmapDisplayObject() {
		this.filter = 2;
		this.extraHeight = -1;
	}

	public final int getExtraHeight() {
		return this.extraHeight;
	}

	public final int getFilter() {
		return this.filter;
	}

	/**
	 * Reading the texture before any has been set throws an uninitialized-property exception
	 * instead of returning null. The trailing throw is never reached.
	 */
	public final Texture getTexture() {
		Texture texture = this.texture;
		if (texture != null) return texture;
		Intrinsics.throwUninitializedPropertyAccessException("texture");
		throw null;
	}

	public final void setExtraHeight(int extraHeight) {
		this.extraHeight = extraHeight;
	}

	public final void setFilter(int filter) {
		this.filter = filter;
	}

	public final void setTexture(Texture texture) {
		this.texture = texture;
	}

	public static abstract class Factory {
		public abstract BitmapDisplayObject create();
	}
}
