package yo.host.settings;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Build and edition configuration (store, license type, edition, debug switches, store and share
 * links) as static settings. An instance is the host's model, set once with Host.setModel.
 */
public final class DebugConfig {
    public static final Companion Companion = new Companion(null);

    /** Debug features (debug menu, labels, extra texts) are on. */
    public static boolean enabled = false;
    public static boolean showDebugLabels = false;
    public static boolean testing = false;
    public static boolean rateDisabled = false;
    /** Inspectors may clip their content. */
    public static boolean allowClip = true;
    /** Stations of premium providers are locked for free users. */
    public static boolean premiumStations = true;
    public static Edition edition = Edition.FREE;
    public static LicenseType licenseType = LicenseType.FREE;
    /** A debug license that wins over the purchase state; null for none. */
    public static LicenseType licenseOverride = null;
    public static ReferenceMode referenceMode = ReferenceMode.FREE;
    /** Languages the app has translations for; other languages fall back to English. */
    public static String[] supportedLocales = new String[]{"en"};
    public static String downloadUrl = "https://play.google.com/store/apps/details?id=yo.app";

    public static boolean isDebug() {
        return enabled;
    }

    public static boolean isFreeBuild() {
        return licenseType == LicenseType.FREE;
    }

    public static StoreVendor getStore() {
        return PurchaseConfig.store;
    }

    /** Billing runs only with purchases enabled and in a store that has in-app billing. */
    public static boolean isBillingSupported() {
        return PurchaseConfig.enabled && PurchaseConfig.store != StoreVendor.AMAZON;
    }

    public static boolean isSubscriptionEnabled() {
        return isBillingSupported();
    }

    public static String getStoreUrl() {
        switch (PurchaseConfig.store) {
            case HUAWEI:
                return "https://appgallery.huawei.com/#/app/APP_ID";
            case AMAZON:
                return "amzn://apps/android?p=yo.app";
            default:
                return "https://play.google.com/store/apps/details?id=yo.app";
        }
    }

    public static String getShareLink() {
        return downloadUrl;
    }

    /** Folder of the app's files in shared storage. */
    public static String getFolderName() {
        return "YoWindow";
    }

    public static String getFirebaseDomain() {
        return "https://DYNAMIC_LINK_PREFIX.app.goo.gl";
    }

    public enum StoreVendor {
        PLAY_STORE,
        HUAWEI,
        AMAZON,
        BETA
    }

    public enum LicenseType {
        FREE,
        UNLIMITED
    }

    public enum Edition {
        FREE,
        UNLIMITED
    }

    public enum ReferenceMode {
        FREE,
        UNLIMITED
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final boolean isEnabled() {
            return DebugConfig.enabled;
        }

        /** No App Center app is configured for this build. */
        public final String getAppCenterSecret() {
            return "";
        }
    }
}
