/*
 * Each method forwards straight to Logger; logInfo reaches Logger's tagged info.
 */
package lib.android

import rs.lib.mp.Logger

/** Android-side names for [Logger]'s tagged output. */
object AndroidLogger {
    @JvmStatic
    fun info(text: String) = Logger.info(text)

    @JvmStatic
    fun logInfo(tag: String, text: String) = Logger.info(tag, text)

    @JvmStatic
    fun debug(tag: String, text: String) = Logger.debug(tag, text)

    /**
     * Spreads the vararg array back into separate arguments for Logger.infof.
     */
    @JvmStatic
    fun infof(tag: String, format: String, vararg args: Any?) = Logger.infof(tag, format, *args)
}
