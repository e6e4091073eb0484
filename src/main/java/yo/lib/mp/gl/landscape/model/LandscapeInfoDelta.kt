package yo.lib.mp.gl.landscape.model

/**
 * What changed in one [LandscapeInfo] during a change cycle: [all] when everything is to be
 * re-read, [manifest] when the manifest was replaced. A delta with no flag stands for an info
 * newly added to the collection.
 */
class LandscapeInfoDelta(val info: LandscapeInfo) {
    var all = false
    var manifest = false

    /**
     * The stored fields changed (or the info is new); a manifest-only change is not stored.
     */
    val isModified: Boolean
        get() = all || !manifest

    override fun toString(): String = "LandscapeInfoDelta(id=${info.id}, all=$all, manifest=$manifest)"
}
