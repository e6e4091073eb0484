/*
 * Supplies the default easing curve, a new AccelerateDecelerateInterpolator on each call.
 */
package rs.lib.mp.animator;

public final class Interpolators {
	public static final Interpolators instance = new Interpolators();


	private Interpolators() {

	}
	
	public final static Interpolator createDefaultInterpolator() {
		return new AccelerateDecelerateInterpolator();
	}
}
