package core.engine.host;

/**
 * Switch for debug logging of the host's lifecycle.
 */
public final class HostLifecycle {
	public static boolean DEBUG_LIFECYCLE = false;

	private HostLifecycle() {
	}
}
