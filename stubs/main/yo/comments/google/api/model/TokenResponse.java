package yo.comments.google.api.model;

/**
 * Stand-in for the Google OAuth token answer: only the access token the comments client reads.
 */
public final class TokenResponse {
    private final String accessToken;

    public TokenResponse(String accessToken) {
        this.accessToken = accessToken;
    }

    public final String getAccessToken() {
        return this.accessToken;
    }
}
