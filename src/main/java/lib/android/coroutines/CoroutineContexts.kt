package lib.android.coroutines

import kotlin.coroutines.CoroutineContext
import lib.android.coroutine.CoroutineConfig

/** Base context of the view holders' coroutine scopes (add a dispatcher). */
object CoroutineContexts {
    @JvmField
    val base: CoroutineContext = CoroutineConfig.exceptionHandler
}
