package lib.core.util;

/**
 * Formats booleans for analytics parameters.
 */
public final class BoolFormat {
	private BoolFormat() {
	}

	public static String format(boolean value) {
		return String.valueOf(value);
	}
}
