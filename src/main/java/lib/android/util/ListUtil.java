package lib.android.util;

import java.util.List;

/**
 * List helpers taking small callback objects: {@link #find} returns the first item a
 * {@link Predicate} accepts, {@link #forEach} runs an {@link ItemRunnable} for every item.
 */
public final class ListUtil {
    private ListUtil() {
    }

    /** Sees the current item in {@link #item} and answers {@link #test()}. */
    public abstract static class Predicate<T> {
        protected T item;

        protected abstract boolean test();
    }

    /** Sees the current item through {@link #getItem()} when {@link #run()} is called. */
    public abstract static class ItemRunnable<T> implements Runnable {
        private T item;

        public final T getItem() {
            return item;
        }

        public final void setItem(T item) {
            this.item = item;
        }
    }

    /** The first item of the list the predicate accepts, or null (also for a null list). */
    public static <T> T find(List<T> list, Predicate<T> predicate) {
        if (list == null) return null;
        for (T item : list) {
            predicate.item = item;
            if (predicate.test()) return item;
        }
        return null;
    }

    public static <T> void forEach(Iterable<T> items, ItemRunnable<T> runnable) {
        if (items == null) return;
        for (T item : items) {
            runnable.setItem(item);
            runnable.run();
        }
    }
}
