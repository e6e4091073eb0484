package lib.android.coroutines

import kotlin.coroutines.CoroutineContext
import lib.android.coroutine.CoroutineConfig

/** Base context of the app's coroutine scopes (add a dispatcher). */
object AppCoroutines {
    @JvmField
    val baseContext: CoroutineContext = CoroutineConfig.exceptionHandler
}
