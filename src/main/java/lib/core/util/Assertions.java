package lib.core.util;

/**
 * Checks that throw on a broken assumption.
 */
public final class Assertions {
	private Assertions() {
	}

	/**
	 * @throws IllegalStateException with message when condition holds
	 */
	public static void failIf(boolean condition, String message) {
		if (condition) throw new IllegalStateException(message);
	}
}
