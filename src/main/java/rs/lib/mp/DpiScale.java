/*
 * Maps a density index to its scale factor, using two parallel tables that share the same index.
 */
package rs.lib.mp;

public final class DpiScale {

	public static final DpiScale INSTANCE = new DpiScale();

	private static final float[] scales = new float[]{0.75f, 1f, 1.5f, 2f, 3f, 4f};
	private static final String[] dpiNames = new String[]{"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
	public final String[] getDpiNames() {
		return dpiNames;
	}

	public final float[] getScales() {
		return scales;
	}
	public final float getScale(int argDpiIndex) {
		// An out-of-range index falls back to 1.0: index 2 gives 1.5, while -1 or 6 give 1.0.
		return argDpiIndex < 0 || argDpiIndex > DpiScale.INSTANCE.getScales().length - 1 ? 1.0F : DpiScale.INSTANCE.getScales()[argDpiIndex];
	}
	private DpiScale() {
		super();
	}

}
