// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): sign-in is not rebuilt
// here. These are the options the app asks for.
package com.google.android.gms.auth.api.signin;

/**
 * What a sign-in asks for: email, profile and a server auth code for a given server client id.
 */
public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestProfile().build();
    final boolean email;
    final boolean profile;
    final String serverClientId;

    GoogleSignInOptions(boolean email, boolean profile, String serverClientId) {
        this.email = email;
        this.profile = profile;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private boolean email;
        private boolean profile;
        private String serverClientId;

        public Builder() {
        }

        public Builder requestEmail() {
            this.email = true;
            return this;
        }

        public Builder requestProfile() {
            this.profile = true;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this.email, this.profile, this.serverClientId);
        }
    }
}
