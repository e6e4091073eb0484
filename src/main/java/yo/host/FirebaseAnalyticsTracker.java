/*
 * Implements AnalyticsService on top of Firebase Analytics. The FirebaseAnalytics object is
 * created lazily through FirebaseAnalyticsInstance on first access, so constructing the tracker
 * does not touch Firebase. logEvent turns the optional string map into a Bundle, and logScreen
 * builds that map and reuses logEvent to send a screen_view event.
 */
package yo.host;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.lib.mp.Logger;

import rs.lib.mp.AnalyticsService;

@SuppressLint(value={"MissingPermission"})
public final class FirebaseAnalyticsTracker implements AnalyticsService {
    private final Lazy analyticsLazy = LazyKt.lazy(FirebaseAnalyticsInstance.INSTANCE);

    private final FirebaseAnalytics getFirebase() {
        return (FirebaseAnalytics) this.analyticsLazy.getValue();
    }

    @Override
    public void logEvent(String name, Map<String, String> fields) {
        Logger.debug("RsFirebaseAnalytics", name);
        // A null map sends the event with a null Bundle, meaning no parameters. An empty map sends
        // an empty Bundle instead.
        Bundle bundle = null;
        if (fields != null) {
            Bundle bundle2 = new Bundle();
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                bundle2.putString(entry.getKey(), entry.getValue());
            }
            bundle = bundle2;
        }
        // getFirebase triggers the lazy lookup on the first event, so the first call pays for
        // creating the Firebase instance.
        getFirebase().logEvent(name, bundle);
    }

    @Override
    public void logScreen(Activity activity, String screen) {
        // A null screen still logs a screen_view event, just without a screen name.
        LinkedHashMap fields = new LinkedHashMap();
        if (screen != null) {
            fields.put(FirebaseAnalytics.Param.SCREEN_NAME, screen);
        }
        logEvent("screen_view", fields);
    }

    @Override
    public void setUserProperty(String key, String value) {
        getFirebase().setUserProperty(key, value);
    }

}
