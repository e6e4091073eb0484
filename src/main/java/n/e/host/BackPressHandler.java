package n.e.host;

/**
 * Implemented by content fragments of a {@link HostActivity}: the host asks the fragment in its
 * container first on a back press, and asks whether a restored instance may be kept.
 */
public interface BackPressHandler {
	/**
	 * @return true when the press was consumed
	 */
	boolean doBackPressed();

	/**
	 * @return false when a fragment restored by the system must be dropped instead of reused
	 */
	boolean canRestore();
}
