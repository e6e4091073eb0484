package lib.android.coroutine

import kotlinx.coroutines.CoroutineExceptionHandler
import rs.lib.mp.Logger

/** Context elements shared by the app's coroutine scopes. */
object CoroutineConfig {
    /** Logs an exception no coroutine caught instead of crashing the app. */
    @JvmField
    val exceptionHandler = CoroutineExceptionHandler { _, e ->
        Logger.logError("Coroutines", Logger.stackTraceOf(e))
    }
}
