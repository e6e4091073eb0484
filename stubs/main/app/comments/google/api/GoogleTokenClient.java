package app.comments.google.api;

import yo.comments.google.api.model.TokenResponse;

/**
 * Stand-in for the Google OAuth token exchange (sign-in is not rebuilt here): no request is made
 * and no token is given, so comment sign-in ends without an access token.
 */
public final class GoogleTokenClient {
    public final TokenResponse requestToken(String clientId, String clientSecret, String authCode) {
        return null;
    }
}
