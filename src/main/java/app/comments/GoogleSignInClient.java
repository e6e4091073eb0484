/*
 * Implements SignInClient on top of Google Sign-In. getSignInIntent builds an intent asking for
 * email, profile and a server auth code. The caller launches that intent and passes the returned
 * intent to getSignInResultFromIntent, which puts the extracted code into a SignInResult.
 * requestAccessToken exchanges such a code through GoogleTokenClient for an access token. The
 * activity is held weakly, so sign-in and sign-out throw IllegalStateException once it is gone.
 */
package app.comments;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

import app.comments.google.api.GoogleTokenClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.Logger;
import lib.android.auth.SignInClient;
import lib.android.auth.SignInResult;

import yo.comments.google.api.model.TokenResponse;

public final class GoogleSignInClient implements SignInClient {

    public static final GoogleSignInClient.Companion Companion = new GoogleSignInClient.Companion(null);
    private static final String TAG = "GoogleSignInClient";
    /**
     * A weak reference lets the activity be collected while this client still exists.
     */
    private final WeakReference<Activity> activityRef;

    public GoogleSignInClient(Activity act) {
        this.activityRef = new WeakReference<>(act);
    }

    /**
     * Returns the server auth code, or null when the account is null or the task failed with
     * ApiException. On failure only the status code is logged.
     */
    private final String convertSignInResult(Task<GoogleSignInAccount> task) {
        Logger.logTagged(TAG, "convertSignInResult");

        String authCode;
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account == null) {
                return null;
            }

            authCode = account.getServerAuthCode();
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Logger.logTagged(TAG, "handleSignInResult:failed code=" + e.getStatusCode());
            authCode = null;
        }

        return authCode;
    }

    @Override
    public void signOut2(final Function0<Unit> listener) {
        Logger.logTagged(TAG, "signOut");
        Activity activity = activityRef.get();
        if (activity == null) {
            throw new IllegalStateException("Required value was null.");
        }

        // This uses a fresh client with default options, not the one built in getSignInIntent. The
        // listener runs on completion whether sign-out succeeded or failed.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN)
                .signOut().addOnCompleteListener(task -> listener.invoke());
    }

    @Override
    public String requestAccessToken(String authCode) {
        Logger.logTagged(TAG, "requestAccessToken");
        String clientId = "YOUR_GOOGLE_CLIENT_ID";
        String clientSecret = "YOUR_GOOGLE_CLIENT_SECRET";

        GoogleTokenClient client = new GoogleTokenClient();
        // A null response from the token client yields a null access token rather than an
        // exception.
        TokenResponse tokenResponse = client.requestToken(clientId, clientSecret, authCode);
        return (tokenResponse != null) ? tokenResponse.getAccessToken() : null;

    }

    @Override
    public Intent getSignInIntent() {
        // The server auth code requested here is what requestAccessToken later exchanges, and both
        // methods use the same client id string.
        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder()
                        .requestEmail()
                        .requestProfile()
                        .requestServerAuthCode("YOUR_GOOGLE_CLIENT_ID")
                        .build();
        Activity activity = activityRef.get();
        if (activity == null) {
            throw new IllegalStateException("Required value was null.");
        }
        com.google.android.gms.auth.api.signin.GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, gso);
        return signInClient.getSignInIntent();
    }

    @Override
    public SignInResult getSignInResultFromIntent(Intent intent) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
        SignInResult result = new SignInResult();
        result.setAuthCode(this.convertSignInResult(task));
        return result;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
