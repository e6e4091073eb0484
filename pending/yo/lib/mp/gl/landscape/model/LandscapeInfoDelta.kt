package yo.lib.mp.gl.landscape.model

/**
 * What changed in one [LandscapeInfo] during a change cycle: [all] when everything is to be
 * re-read, [manifest] when the manifest was replaced.
 */
class LandscapeInfoDelta(val info: LandscapeInfo) {
    var all = false
    var manifest = false

    override fun toString(): String = "LandscapeInfoDelta(id=${info.id}, all=$all, manifest=$manifest)"
}
