/*
 * Wraps a LinkedHashMap, so keys come back in insertion order; putting an existing key again
 * replaces its value but keeps its place.
 */
package rs.lib.mp.collection

/**
 * Small insertion-ordered map.
 */
class SimpleMap<K, V> {
    private val map = LinkedHashMap<K, V>()

    /**
     * Builds a new list on each read, so callers can change the map while iterating it.
     */
    val keys: List<K>
        get() = ArrayList(map.keys)

    operator fun get(key: K): V? = map[key]

    fun put(key: K, value: V) {
        map[key] = value
    }

    operator fun set(key: K, value: V) = put(key, value)

    fun remove(key: K): V? = map.remove(key)

    fun containsKey(key: K): Boolean = map.containsKey(key)

    val size: Int
        get() = map.size

    fun clear() = map.clear()
}
