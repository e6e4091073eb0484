package lib.android.auth;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Sign-in service of the comments: the sign-in screen's intent, reading its result, exchanging
 * an auth code for an ID token and signing out.
 */
public interface SignInClient {
    Intent getSignInIntent();

    SignInResult getSignInResultFromIntent(Intent intent);

    /** Exchanges an auth code for an ID token (blocking; call off the main thread). */
    String requestAccessToken(String authCode);

    void signOut2(Function0<Unit> listener);

    default String requestIdToken(String authCode) {
        return requestAccessToken(authCode);
    }

    default void signOut(Function0<Unit> listener) {
        signOut2(listener);
    }
}
