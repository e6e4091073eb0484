package yo.app;

/**
 * Shake support of one App. The shake itself is detected by LocationSettings (App subscribes to
 * its onShake); this object only ties the feature to its App.
 */
public final class ShakeHelper {
	private final App app;

	public ShakeHelper(App app) {
		this.app = app;
	}
}
