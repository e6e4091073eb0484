package yo.widget.clock;

import yo.widget.BaseWidgetProvider;

/**
 * Provider of the small clock widget with a forecast (kind 6).
 */
public class ClockSmallWidgetProvider extends BaseWidgetProvider {

    public ClockSmallWidgetProvider() {
        super(6);
    }
}
