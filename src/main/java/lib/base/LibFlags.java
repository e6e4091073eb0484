package lib.base;

/**
 * Library-wide switches.
 */
public final class LibFlags {
	/**
	 * Hides the wallpaper landscape context while set.
	 */
	public static boolean disabled = false;

	private LibFlags() {
	}
}
