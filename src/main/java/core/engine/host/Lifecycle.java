package core.engine.host;

/**
 * Switch for debug logging of screen lifecycles.
 */
public final class Lifecycle {
	public static boolean DEBUG_LIFECYCLE = false;

	private Lifecycle() {
	}
}
