package lib.core.collections;

import java.util.List;

/**
 * Searching lists with a predicate.
 */
public final class CollectionUtil {
	private CollectionUtil() {
	}

	/**
	 * @return index of the first item the predicate accepts, or -1
	 */
	public static <T> int indexOf(List<T> list, Predicate<T> predicate) {
		for (int i = 0; i < list.size(); i++) {
			predicate.item = list.get(i);
			if (predicate.test()) return i;
		}
		return -1;
	}

	/**
	 * Tests the current item, which indexOf puts in item before each call.
	 */
	public abstract static class Predicate<T> {
		protected T item;

		protected abstract boolean test();
	}
}
