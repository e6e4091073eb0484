package lib.android.auth;

/**
 * What a sign-in screen returned: an ID token, or an auth code that is exchanged for one.
 */
public class SignInResult {
    private String idToken;
    private String authCode;

    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /** The code to exchange for an ID token (the auth code). */
    public String getAccessToken() {
        return authCode;
    }
}
