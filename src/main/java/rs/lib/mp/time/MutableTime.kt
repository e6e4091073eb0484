package rs.lib.mp.time

/**
 * A time (epoch ms) that can be changed.
 */
class MutableTime(var time: Long)
