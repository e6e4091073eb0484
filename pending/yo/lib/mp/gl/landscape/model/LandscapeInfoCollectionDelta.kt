package yo.lib.mp.gl.landscape.model

/**
 * Changes of the landscape info collection in one cycle: the delta of each changed info, by
 * landscape id. A later delta for the same id replaces the earlier one.
 */
class LandscapeInfoCollectionDelta {
    val map = LinkedHashMap<String, LandscapeInfoDelta>()

    fun put(id: String, delta: LandscapeInfoDelta) {
        map[id] = delta
    }
}
