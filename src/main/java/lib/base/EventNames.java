package lib.base;

/**
 * Analytics event names.
 */
public final class EventNames {
	public static final String GUIDE_EVENT = "guide";

	private EventNames() {
	}
}
