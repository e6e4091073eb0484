package yo.widget.clock;

import android.os.Build;

import yo.widget.BaseConfigurationActivity;
import yo.widget.WidgetVisibilityFlags;

/**
 * Configuration screen of the clock widget (kind 5), with the controls toggle and the font section.
 */
public class ClockWidgetConfigurationActivity extends BaseConfigurationActivity {

    public ClockWidgetConfigurationActivity() {
        super(5);
        WidgetVisibilityFlags flags = new WidgetVisibilityFlags();
        flags.showControlsToggle = true;
        flags.showFontSection = Build.VERSION.SDK_INT > 16;
        setVisibilityFlags(flags);
    }
}
