/*
 * Keeps saved view-hierarchy state keyed by integer id, either in an in-memory LRU cache or
 * written straight into a Bundle, as chosen by an integer mode. setMode and setMaxEntries both
 * call resetCache: mode 2 caps the cache at maxEntries, modes 1 and 3 make it effectively
 * unbounded, and any other mode drops it so the cache-backed methods do nothing. saveAll and
 * restoreAll move the whole cache to and from a Bundle.
 */
package yo.tv.api25copy.widget;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import androidx.collection.LruCache;

import java.util.Map;
import java.util.Set;

class HierarchyStateCache {
    private LruCache<String, SparseArray<Parcelable>> cache;
    private int mode = 0;
    private int maxEntries = 100;

    public HierarchyStateCache() {
    }

    /**
     * Keys are the decimal form of the id, so id 42 is stored under "42".
     */
    static String keyOf(int id) {
        return Integer.toString(id);
    }

    protected void resetCache() {
        if (mode == 2) {
            // Checked only in mode 2, so the other modes accept a non-positive count.
            if (maxEntries <= 0) {
                throw new IllegalArgumentException();
            }
            // A cache of matching capacity is kept; otherwise a new one replaces it and every
            // saved entry is lost.
            if (cache == null || cache.maxSize() != maxEntries) {
                cache = new LruCache<>(maxEntries);
                return;
            }
            return;
        }
        if (mode == 3 || mode == 1) {
            if (cache == null || cache.maxSize() != Integer.MAX_VALUE) {
                cache = new LruCache<>(Integer.MAX_VALUE);
                return;
            }
            return;
        }
        cache = null;
    }

    public void evictAll() {
        if (cache != null) {
            cache.evictAll();
        }
    }

    public final int getMaxEntries() {
        return maxEntries;
    }

    public final int getMode() {
        return mode;
    }

    public final void restoreAll(Bundle bundle) {
        if (cache != null && bundle != null) {
            // Replaces rather than merges: cached entries are dropped before the Bundle's keys are
            // loaded.
            cache.evictAll();
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                SparseArray<Parcelable> array = bundle.getSparseParcelableArray(key);
                cache.put(key, array);
            }
        }
    }

    public final void restoreView(View view, int id) {
        if (cache != null) {
            String key = keyOf(id);
            // The entry is removed as it is restored, so each saved state is applied at most once.
            SparseArray<Parcelable> container = cache.remove(key);
            if (container != null) {
                view.restoreHierarchyState(container);
            }
        }
    }

    public void evictView(int id) {
        if (cache != null && cache.size() != 0) {
            cache.remove(keyOf(id));
        }
    }

    public final Bundle saveAll() {
        if (cache != null && cache.size() != 0) {
            Map<String, SparseArray<Parcelable>> snapshot = cache.snapshot();
            Bundle result = new Bundle();
            Set<Map.Entry<String, SparseArray<Parcelable>>> entries = snapshot.entrySet();
            for (Map.Entry<String, SparseArray<Parcelable>> entry : entries) {
                result.putSparseParcelableArray(entry.getKey(), entry.getValue());
            }
            return result;
        }
        return null;
    }

    public final void updateView(View view, int id) {
        // Mode 1 discards any saved state for the id; modes 2 and 3 save the current state; other
        // modes do nothing.
        if (mode == 1) {
            evictView(id);
        } else if (mode == 2 || mode == 3) {
            saveView(view, id);
        }
    }

    public final Bundle saveViewToBundle(Bundle bundle, View view, int id) {
        // Works in any non-zero mode, even when there is no cache; callers must use the returned
        // Bundle, which is a new one when none was passed.
        if (mode != 0) {
            String key = keyOf(id);
            SparseArray<Parcelable> container = new SparseArray<>();

            view.saveHierarchyState(container);
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putSparseParcelableArray(key, container);

        }
        return bundle;
    }

    protected final void saveView(View view, int id) {
        if (cache != null) {
            String key = keyOf(id);
            SparseArray<Parcelable> container = new SparseArray<>();
            view.saveHierarchyState(container);
            cache.put(key, container);
        }
    }

    public final void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        resetCache();
    }

    public final void setMode(int mode) {
        this.mode = mode;
        resetCache();
    }
}
