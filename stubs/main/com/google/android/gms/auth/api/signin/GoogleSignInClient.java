// Stand-in for Google Sign-In's client (see GoogleSignInOptions): the sign-in intent names the
// Google sign-in action, which nothing here answers; signing out forgets the test account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Sign-in client for one activity.
 */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setPackage(this.activity.getPackageName());
        if (this.options.serverClientId != null) {
            intent.putExtra("serverClientId", this.options.serverClientId);
        }
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedInAccountForTest(null);
        return Tasks.forResult(null);
    }
}
