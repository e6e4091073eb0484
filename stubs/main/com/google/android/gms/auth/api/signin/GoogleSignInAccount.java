// Stand-in for Google Sign-In's account (see GoogleSignInOptions): made only by a test, through
// GoogleSignIn.setSignedInAccountForTest.
package com.google.android.gms.auth.api.signin;

/**
 * A signed-in Google account: its email and the server auth code the backend exchanges.
 */
public final class GoogleSignInAccount {
    private final String email;
    private final String serverAuthCode;

    public GoogleSignInAccount(String email, String serverAuthCode) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() {
        return this.email;
    }

    public String getServerAuthCode() {
        return this.serverAuthCode;
    }
}
