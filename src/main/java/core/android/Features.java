package core.android;

/**
 * Switches for features kept behind a flag.
 */
public final class Features {
	/**
	 * Offers the old landscape organizer in the debug menu.
	 */
	public static boolean legacyOrganizer = false;

	private Features() {
	}
}
