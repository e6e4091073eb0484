// Stand-in for the Facebook SDK's AppEventsLogger (see com.facebook.FacebookSdk): app events
// cannot be sent without a Facebook app, so they are written to the log (tag "AppEvents").
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.facebook.FacebookSdk;

/**
 * Logs app events; needs FacebookSdk.sdkInitialize first, as the real SDK does.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEvents";

    private AppEventsLogger() {
    }

    /**
     * Logs the app-activated event.
     */
    public static void activateApp(Application application) {
        newLogger(application).logEvent("fb_mobile_activate_app");
    }

    /**
     * @throws IllegalStateException when the SDK was not initialized
     */
    public static AppEventsLogger newLogger(Context context) {
        if (!FacebookSdk.isInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "Logging event: " + eventName);
    }
}
