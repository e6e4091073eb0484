package rs.lib.mp

/**
 * Stack traces as text, for logs and crash reports.
 */
object ExceptionUtil {
    @JvmStatic
    fun stackTraceOf(e: Throwable): String = Logger.stackTraceOf(e)

    /**
     * With [reportCause], the causes' traces follow.
     */
    @JvmStatic
    fun stackTraceOf(e: Throwable, reportCause: Boolean): String = Logger.stackTraceOf(e, reportCause)

    @JvmStatic
    fun getStackTrace(e: Throwable): String = Logger.stackTraceOf(e)

    @JvmStatic
    fun format(e: Throwable): String = Logger.stackTraceOf(e)
}
