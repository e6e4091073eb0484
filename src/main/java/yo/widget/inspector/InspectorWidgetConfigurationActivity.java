/*
 * Sets up the inspector widget's settings screen by passing 4 to the base activity, always showing
 * the controls toggle and showing the font section only above API level 16.
 */
package yo.widget.inspector;

import android.os.Build;

import yo.widget.BaseConfigurationActivity;
import yo.widget.WidgetVisibilityFlags;

public class InspectorWidgetConfigurationActivity extends BaseConfigurationActivity {

    public InspectorWidgetConfigurationActivity() {
        super(4);
        WidgetVisibilityFlags flags = new WidgetVisibilityFlags();
        flags.showControlsToggle = true;
        flags.showFontSection = Build.VERSION.SDK_INT > 16;
        setVisibilityFlags(flags);
    }

}
