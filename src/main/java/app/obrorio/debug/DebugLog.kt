/*
 * Each public method hands its message straight to Logger; @JvmStatic and @JvmField let Java code
 * write DebugLog.debug(...) and DebugLog.enabled without going through INSTANCE.
 */
package app.obrorio.debug

import rs.lib.mp.Logger

/**
 * Tagged debug output through [Logger]; messages with arguments are formatted with
 * String.format. [logIfEnabled] writes only while [enabled] is set.
 */
object DebugLog {
    @JvmField
    var enabled = false

    /**
     * With no arguments the format is passed through as is, so a message with a stray percent sign
     * is not reformatted and cannot throw a format exception.
     */
    private fun text(format: String, args: Array<out Any?>): String =
        if (args.isEmpty()) format else String.format(format, *args)

    @JvmStatic
    fun log(text: String) = Logger.log(text)

    @JvmStatic
    fun log(tag: String, text: String) = Logger.log(tag, text)

    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) = Logger.debug(tag, text(format, args))

    @JvmStatic
    fun info(tag: String, format: String, vararg args: Any?) = Logger.info(tag, text(format, args))

    @JvmStatic
    fun logDebug(tag: String, text: String) = Logger.debug(tag, text)

    @JvmStatic
    fun d(tag: String, text: String) = Logger.debug(tag, text)

    @JvmStatic
    fun logIfEnabled(tag: String, text: String) {
        if (enabled) Logger.debug(tag, text)
    }

    @JvmStatic
    fun logException(e: Throwable) = Logger.logException(e)
}
