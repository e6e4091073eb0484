package rs.lib.mp;

import android.app.Activity;
import java.util.Map;

/**
 * Analytics back end that Analytics hands events and user properties to.
 */
public interface AnalyticsService {
    void logEvent(String name, Map<String, String> params);

    void logScreen(Activity activity, String screen);

    void setUserProperty(String key, String value);
}
