package rs.lib.mp.time

/**
 * Work due [delayMs] after it is added to a [TimerQueue]. [run] gets isTimeout=false when it comes
 * due, and true when it is removed or flushed before that.
 */
abstract class TimerEvent(val delayMs: Long) {
    /**
     * Time left while the queue is paused; when scheduled, the due time.
     */
    internal var remainingMs: Long = delayMs
    internal var dueMs: Long = 0
    internal var runnable: Runnable? = null

    abstract fun run(isTimeout: Boolean)
}
