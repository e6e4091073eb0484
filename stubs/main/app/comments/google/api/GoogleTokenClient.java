package app.comments.google.api;

import yo.comments.google.api.model.TokenResponse;

/**
 * Stand-in for the Google OAuth token exchange (sign-in is not rebuilt here): no request is made;
 * the auth code of the sign-in (only a test's own account gives one, see GoogleSignIn) comes back
 * as the access token, which the comments server stand-in accepts. Without a code there is no token.
 */
public final class GoogleTokenClient {
    public final TokenResponse requestToken(String clientId, String clientSecret, String authCode) {
        return authCode != null ? new TokenResponse(authCode) : null;
    }
}
