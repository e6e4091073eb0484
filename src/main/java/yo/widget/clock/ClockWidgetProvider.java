package yo.widget.clock;

import yo.widget.BaseWidgetProvider;

/**
 * Provider of the clock widget (kind 5).
 */
public class ClockWidgetProvider extends BaseWidgetProvider {

    public ClockWidgetProvider() {
        super(5);
    }
}
