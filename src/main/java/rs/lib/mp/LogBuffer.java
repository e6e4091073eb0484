/*
 * Shared switch and accumulated text that Logger.logDebug appends to while enabled.
 */
package rs.lib.mp;

public final class LogBuffer {
	public static boolean enabled = false;
	public static String buffer = "";
	public static final LogBuffer INSTANCE;
	private LogBuffer() {
	}
	static {
		INSTANCE = new LogBuffer();
	}

}
