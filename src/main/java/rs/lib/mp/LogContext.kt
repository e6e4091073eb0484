package rs.lib.mp

/**
 * Where a log line comes from: the calling thread.
 */
object LogContext {
    @JvmStatic
    fun current(): String = "thread=" + Thread.currentThread().name
}
