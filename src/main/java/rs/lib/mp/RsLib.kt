package rs.lib.mp

import rs.lib.mp.thread.ThreadController

/**
 * Entry points of the library.
 */
object RsLib {
    @JvmStatic
    fun getMainThreadController(): ThreadController = ThreadController.main
}
