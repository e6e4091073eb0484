/*
 * Starts the App Center SDK on the activity's application with analytics, crash reporting and
 * in-app distribution, then turns distribution on. It also reads back the enabled state and logs
 * it.
 */
package app.analytics;

import android.app.Activity;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;

import rs.lib.mp.Logger;

import yo.host.settings.DebugConfig;

public final class AppCenterSetup {
    private static void logDistributeEnabled(Boolean value) {
        Logger.log("Distribute enabled=" + value);
    }

    public final void initAppCenter(Activity activity) {
        AppCenter.start(activity.getApplication(), DebugConfig.Companion.getAppCenterSecret(),
                Analytics.class, Crashes.class, Distribute.class);
        Distribute.setEnabled(true);
        // isEnabled answers asynchronously, and the Boolean is passed to logDistributeEnabled when
        // it arrives.
        Distribute.isEnabled().thenAccept(AppCenterSetup::logDistributeEnabled);
    }
}
