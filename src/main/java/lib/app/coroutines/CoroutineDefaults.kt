package lib.app.coroutines

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * Base context for controller scopes: a fresh supervisor job per scope, so one failed child does
 * not cancel its siblings, and uncaught errors are logged instead of crashing the thread.
 */
object CoroutineDefaults {
    val context: CoroutineContext
        get() = SupervisorJob() + CoroutineExceptionHandler { _, e -> Log.e("CoroutineDefaults", "uncaught", e) }
}
