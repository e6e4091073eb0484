package lib.core;

/**
 * Playback settings shared by animations.
 */
public final class Settings {
	/**
	 * Wall-clock time is divided by this factor; 1 is real time.
	 */
	public static double timeScale = 1.0;

	private Settings() {
	}
}
