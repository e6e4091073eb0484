package rs.lib.mp.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory key/value cache that keeps insertion order, so the oldest entry can be dropped first.
 * Every cache made registers under the root cache, so clear(getRoot()) empties them all.
 */
public class Cache<K, V> {
    private static final Cache<Object, Object> root = new Cache<>(false);
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>();
    private final List<Cache<?, ?>> children = new ArrayList<>();

    public Cache() {
        this(true);
    }

    private Cache(boolean register) {
        if (register) {
            synchronized (root.children) {
                root.children.add(this);
            }
        }
    }

    public static Cache<Object, Object> getRoot() {
        return root;
    }

    /**
     * Empties the cache and the caches registered under it.
     */
    public static void clear(Cache<?, ?> cache) {
        cache.clear();
    }

    public V get(K key) {
        return map.get(key);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public void put(K key, V value) {
        map.put(key, value);
    }

    public V remove(K key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }

    /**
     * Drops the entry put first.
     */
    public void removeOldest() {
        Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        if (it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    public void clear() {
        map.clear();
        List<Cache<?, ?>> copy;
        synchronized (children) {
            copy = new ArrayList<>(children);
        }
        for (Cache<?, ?> child : copy) {
            child.clear();
        }
    }
}
