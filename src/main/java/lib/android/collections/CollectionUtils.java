package lib.android.collections;

/**
 * Collection search with a small callback object: {@link #find} returns the first element a
 * {@link Predicate} accepts.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** Sees the current element in {@link #item} and answers {@link #accept()}. */
    public abstract static class Predicate<T> {
        protected T item;

        protected abstract boolean accept();
    }

    /** The first element the predicate accepts, or null (also for a null collection). */
    public static <T> T find(Iterable<T> items, Predicate<T> predicate) {
        if (items == null) return null;
        for (T item : items) {
            predicate.item = item;
            if (predicate.accept()) return item;
        }
        return null;
    }
}
