package yo.host;

import android.app.Activity;
import android.content.Context;

import app.comments.GoogleSignInClient;
import lib.android.RemoteConfig;
import lib.android.auth.SignInClient;

import rs.lib.mp.AnalyticsService;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.location.LocationOptions;

import yo.host.remoteconfig.RemoteConfigProvider;

/**
 * Makes the outside services the host installs: analytics, crash reporting, remote config, the
 * location server options and the comments sign-in client.
 */
public class ServiceFactory {
    public AnalyticsService createAnalyticsService() {
        return new FirebaseAnalyticsTracker();
    }

    public Crashlytics createCrashlytics() {
        return new CrashlyticsLogger();
    }

    public RemoteConfig createRemoteConfigSource() {
        return new RemoteConfigProvider();
    }

    /**
     * Location requests go to the server at serverUrl (the current ServerUrlPrefs value).
     */
    public LocationOptions createLocationOptions(Context context, String serverUrl) {
        return new LocationOptions(serverUrl);
    }

    public SignInClient createAuthService(Activity activity) {
        return new GoogleSignInClient(activity);
    }
}
