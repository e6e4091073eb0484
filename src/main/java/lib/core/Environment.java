package lib.core;

/**
 * Switches set by the environment the landscape runs in.
 */
public final class Environment {
	/**
	 * When set, sky pixel scale is not derived from the screen dpi.
	 */
	public static boolean disableDpiScaling = false;

	private Environment() {
	}
}
