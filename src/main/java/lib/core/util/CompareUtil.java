package lib.core.util;

/**
 * Null-safe equality.
 */
public final class CompareUtil {
	private CompareUtil() {
	}

	/**
	 * Two nulls are equal; a null and a non-null are not.
	 */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
