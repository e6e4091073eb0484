package lib.android.coroutines

import kotlin.coroutines.CoroutineContext
import lib.android.coroutine.CoroutineConfig

/** Base context of the loaders' coroutine scopes (add a dispatcher). */
object CoroutineHelper {
    @JvmField
    val defaultContext: CoroutineContext = CoroutineConfig.exceptionHandler
}
