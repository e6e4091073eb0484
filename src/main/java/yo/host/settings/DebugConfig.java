package yo.host.settings;

import android.content.Context;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.location.PureAndroidLocationMonitor;
import lib.android.AndroidApp;

import app.session.AppGlobals;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.ThreadAssert;
import rs.lib.mp.time.Clock;
import yo.host.location.CurrentLocationResolver;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.host.model.AdFreeReward;
import yo.host.model.HostModel;
import yo.host.model.LicenseModel;
import yo.host.settings.prefs.LaunchPrefs;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationMonitor;
import yo.lib.mp.model.location.StreetMenController;
import yo.widget.WidgetInstanceStore;

/**
 * Build and edition configuration (store, license type, edition, debug switches, store and share
 * links) as static settings. An instance is the host's model, set once with Host.setModel: it holds
 * the locations, the landscape storage, the widget settings and the license.
 */
public final class DebugConfig extends HostModel {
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

    private final LocationManager locationManager = AppGlobals.instance.getLocation();
    private final StreetMenController streetMenController = new StreetMenController(locationManager);
    private final LandscapeStorage landscapeStorage = new LandscapeStorage();
    private final WidgetInstanceStore widgetStore = new WidgetInstanceStore();
    private final WeatherIconPicker iconProvider = new WeatherIconPicker();
    private final UnlimitedAccessManager unlimitedAccessManager = new UnlimitedAccessManager();
    private final AdFreeReward adFreeReward = new AdFreeReward(getLicenseModel());

    /** Called by the host once the stored data is loaded: the first launch starts the trial clock. */
    public void init() {
        if (LaunchPrefs.getFirstLaunchTime() == 0) {
            LaunchPrefs.setFirstLaunchTime(Clock.now());
        }
        if (locationManager.getMonitor() == null) {
            locationManager.setMonitor(createLocationMonitor(AndroidApp.getInstance().getContext()));
            CurrentLocationResolver.follow(locationManager.getMonitor());
        }
    }

    /**
     * The device location source: the fused provider of Google Play services where they are
     * installed, else the platform's LocationManager.
     */
    private static LocationMonitor createLocationMonitor(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return new GoogleGeoLocationMonitor(context);
        } catch (PackageManager.NameNotFoundException e) {
            return new PureAndroidLocationMonitor(context);
        }
    }

    /**
     * Called by the host after the locations started: unlimited access (purchase or debug
     * override) is tracked from now on and the license model follows it.
     */
    public void start() {
        unlimitedAccessManager.changed.add(new LibEventListener<Object>() {
            @Override
            public void onEvent(Object e) {
                getLicenseModel().setUnlimited(unlimitedAccessManager.getUnlimited());
            }
        });
        unlimitedAccessManager.startListening();
        getLicenseModel().setUnlimited(unlimitedAccessManager.getUnlimited());
        getLicenseModel().start();
    }

    public UnlimitedAccessManager getUnlimitedAccessManager() {
        return unlimitedAccessManager;
    }

    public void checkThread() {
        ThreadAssert.assertMainThread();
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    /** The seven ad-free days won in the egg hunt. */
    public AdFreeReward getEggHuntReward() {
        return adFreeReward;
    }

    /** Picks the weather icons of notifications and lists. */
    public WeatherIconPicker getIconProvider() {
        return iconProvider;
    }

    public LocationInfoCollection getLocationInfoCollection() {
        return LocationInfoCollection.INSTANCE;
    }

    public StreetMenController getStreetMenController() {
        return streetMenController;
    }

    public LandscapeStorage getLandscapeStorage() {
        return landscapeStorage;
    }

    public WidgetInstanceStore getWidgetInstanceStore() {
        return widgetStore;
    }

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
