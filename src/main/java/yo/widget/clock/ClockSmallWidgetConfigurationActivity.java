package yo.widget.clock;

import yo.widget.BaseConfigurationActivity;
import yo.widget.WidgetVisibilityFlags;

/**
 * Configuration screen of the small clock widget with a forecast (kind 6).
 */
public class ClockSmallWidgetConfigurationActivity extends BaseConfigurationActivity {

    public ClockSmallWidgetConfigurationActivity() {
        super(6);
        WidgetVisibilityFlags flags = new WidgetVisibilityFlags();
        flags.showControlsToggle = true;
        setVisibilityFlags(flags);
    }
}
