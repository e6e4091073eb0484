package lib.android.coroutines

import kotlin.coroutines.CoroutineContext
import lib.android.coroutine.CoroutineConfig

/** Base context of the view models' coroutine scopes (add a dispatcher). */
object AppSchedulers {
    @JvmField
    val main: CoroutineContext = CoroutineConfig.exceptionHandler
}
