package yo.lib.mp.gl.landscape.model

/**
 * Changes of the landscape info collection in one cycle: the deltas of each changed info, by
 * landscape id, in the order they came.
 */
class LandscapeInfoCollectionDelta {
    val map = LinkedHashMap<String, MutableList<LandscapeInfoDelta>>()

    fun put(id: String, delta: LandscapeInfoDelta) {
        map.getOrPut(id) { ArrayList() }.add(delta)
    }
}
