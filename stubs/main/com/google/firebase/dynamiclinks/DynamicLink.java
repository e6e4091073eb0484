// Stand-in for Firebase Dynamic Links' DynamicLink (see FirebaseDynamicLinks): holds what the
// builder was given; short links fail because the Dynamic Links service cannot be reached.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A dynamic link's parts: deep link, domain prefix and the platform parameters.
 */
public final class DynamicLink {
    private DynamicLink() {
    }

    /**
     * Collects the link's parts.
     */
    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.androidParameters = parameters;
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            this.iosParameters = parameters;
            return this;
        }

        /**
         * Fails with an ApiException (API_NOT_CONNECTED): no short-link service is reachable.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED,
                    "Dynamic Links service not available for " + this.domainUriPrefix + " link=" + this.link)));
        }
    }

    /**
     * Android-side parameters; minimumVersion is the lowest app version code that opens the link.
     */
    public static final class AndroidParameters {
        final int minimumVersion;

        AndroidParameters(int minimumVersion) {
            this.minimumVersion = minimumVersion;
        }

        public static final class Builder {
            private int minimumVersion;

            public Builder() {
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(this.minimumVersion);
            }
        }
    }

    /**
     * iOS-side parameters: the iOS app's bundle id.
     */
    public static final class IosParameters {
        final String bundleId;

        IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static final class Builder {
            private final String bundleId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public IosParameters build() {
                return new IosParameters(this.bundleId);
            }
        }
    }
}
