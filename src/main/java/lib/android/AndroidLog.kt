/*
 * Each method forwards its arguments unchanged to the Logger method of the same name and level.
 */
package lib.android

import rs.lib.mp.Logger

/** Android-side names for [Logger]'s output levels. */
object AndroidLog {
    @JvmStatic
    fun info(text: String) = Logger.info(text)

    @JvmStatic
    fun debug(tag: String, text: String) = Logger.debug(tag, text)

    @JvmStatic
    fun severe(text: String) = Logger.severe(text)
}
