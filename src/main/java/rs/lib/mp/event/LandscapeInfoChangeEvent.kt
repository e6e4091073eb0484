package rs.lib.mp.event

/**
 * Change event of a landscape info; [delta] holds its LandscapeInfoDelta.
 */
class LandscapeInfoChangeEvent(type: String, delta: Any?) : DeltaEvent(type, delta)
