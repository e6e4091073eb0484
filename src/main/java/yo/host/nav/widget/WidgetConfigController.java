package yo.host.nav.widget;

import android.app.Activity;

/**
 * Ends a widget configuration screen: when the configurator is done, the screen closes with an OK
 * result.
 */
public final class WidgetConfigController {
    private Activity activity;

    public WidgetConfigController(Activity activity) {
        this.activity = activity;
    }

    public final void handleFinish() {
        Activity activity = this.activity;
        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    public final void dispose() {
        this.activity = null;
    }
}
