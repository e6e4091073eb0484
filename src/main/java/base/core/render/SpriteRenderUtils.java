package base.core.render;

import rs.lib.mp.display.DisplayObject;

/**
 * Tinting of display objects with colour-transform vectors.
 */
public final class SpriteRenderUtils {
	private SpriteRenderUtils() {
	}

	/**
	 * Sets ct as the colour transform of dob; a null ct clears it.
	 */
	public static void applyColorTransform(DisplayObject dob, float[] ct) {
		dob.setColorTransform(ct);
	}
}
