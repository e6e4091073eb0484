// Stand-in for Google Sign-In (see GoogleSignInOptions): nobody is signed in unless a test sets
// an account with setSignedInAccountForTest; then the sign-in result carries that account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Entry point of Google Sign-In.
 */
public final class GoogleSignIn {
    private static volatile GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * The account a test set, or an ApiException with SIGN_IN_REQUIRED when there is none.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount current = account;
        if (current == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Not signed in")));
        }
        return Tasks.forResult(current);
    }

    /**
     * Sets (or, with null, clears) the account that sign-in answers with.
     */
    public static void setSignedInAccountForTest(GoogleSignInAccount signedIn) {
        account = signedIn;
    }
}
