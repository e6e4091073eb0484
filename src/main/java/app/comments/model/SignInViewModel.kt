/*
 * Drives a sign-in flow through a SignInClient and reports each outcome to callbacks the owner
 * assigns. startSignIn hands the client's intent to signInLauncher with request code 111, and the
 * owner must forward the activity result to handleActivityResult. An ID token goes straight to
 * tokenCallback. An access token is first exchanged for one on a coroutine, with loadingCallback
 * bracketing the wait.
 */
package app.comments.model

import android.content.Intent
import androidx.lifecycle.ViewModel
import app.logging.Log2
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.android.auth.SignInClient

public class SignInViewModel : ViewModel() {
    private var job: Job? = null
    public var authService: SignInClient? = null
    public var signInLauncher: ((Intent, Int) -> Unit)? = null
    public var signOutCallback: (() -> Unit)? = null
    public var loadingCallback: ((Boolean) -> Unit)? = null
    public var errorCallback: ((String, Int) -> Unit)? = null
    public var tokenCallback: ((String?) -> Unit)? = null

    public fun startSignIn() {
        Log2.INSTANCE.logTagged("SignInViewModel", "onSignIn:")
        val authService = this.authService
        // Throws IllegalStateException if authService was never assigned or was cleared by
        // onCleared.
        checkNotNull(authService)
        val signInIntent = authService.getSignInIntent()
        signInLauncher?.invoke(signInIntent, 111)
    }

    public fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val isVkResult = requestCode == 111
        Log2.INSTANCE.logTagged("SignInViewModel", "onActivityResult: resultCode=$resultCode")
        // Returning false lets the caller route other request codes elsewhere; every result with
        // code 111 counts as handled, even with no data and no callback fired.
        if (!isVkResult) return false
        if (data == null) return true
        val authService = this.authService
        checkNotNull(authService)
        val result = authService.getSignInResultFromIntent(data)
        val idToken = result?.getIdToken()
        Log2.INSTANCE.logTagged("SignInViewModel", "onActivityResult: received idToken ${idToken != null}")
        // An ID token is preferred; the access token is only tried when none came back.
        if (idToken != null) {
            tokenCallback?.invoke(idToken)
            return true
        }
        val accessToken = result?.getAccessToken()
        if (accessToken != null) {
            requestAccessToken(accessToken)
            return true
        }
        // Reached when the result holds neither token, including when the result itself is null.
        errorCallback?.invoke("Sign In Error!", 1)
        return true
    }

    private fun requestAccessToken(vkAccessToken: String) {
        Log2.INSTANCE.logTagged("SignInViewModel", "requestAccessToken:")
        // Each call builds a fresh scope and replaces job, so cancelRequest reaches only the
        // latest exchange.
        job = CoroutineScope(SignInExceptionHandler(this) + Dispatchers.Main).launch {
            loadingCallback?.invoke(true)
            val authService = checkNotNull(authService)
            // The exchange runs on the IO dispatcher while the callbacks around it run on Main.
            val res: String? = withContext(Dispatchers.IO) {
                authService.requestIdToken(vkAccessToken)
            }
            loadingCallback?.invoke(false)
            tokenCallback?.invoke(res)
        }
    }

    public fun signOut() {
        Log2.INSTANCE.logTagged("SignInViewModel", "onSignOut:")
        loadingCallback?.invoke(true)
        authService?.signOut {
            loadingCallback?.invoke(false)
            signOutCallback?.invoke()
        }
    }

    public fun cancelRequest() {
        job?.cancel()
        job = null
    }

    /**
     * With every callback nulled, a result or coroutine that finishes after the ViewModel is
     * cleared reaches no one.
     */
    override fun onCleared() {
        signInLauncher = null
        loadingCallback = null
        tokenCallback = null
        signOutCallback = null
        errorCallback = null
        authService = null
    }

    private class SignInExceptionHandler(
        private val viewModel: SignInViewModel
    ) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        /**
         * A null token matches what tokenCallback gets when requestIdToken returns null, so the
         * owner handles both failures in one place.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            viewModel.loadingCallback?.invoke(false)
            viewModel.tokenCallback?.invoke(null)
        }
    }

    companion object
}
