/*
 * Configuration screen for the forecast widget. It passes 3 to the base activity and turns on the
 * controls toggle.
 */
package yo.widget.forecast;

import yo.widget.BaseConfigurationActivity;
import yo.widget.WidgetVisibilityFlags;

public class ForecastWidgetConfigurationActivity extends BaseConfigurationActivity {

    public ForecastWidgetConfigurationActivity() {
        super(3);
        WidgetVisibilityFlags visibilityFlags = new WidgetVisibilityFlags();
        visibilityFlags.showControlsToggle = true;
        setVisibilityFlags(visibilityFlags);
    }
}
