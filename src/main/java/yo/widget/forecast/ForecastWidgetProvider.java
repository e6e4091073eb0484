/*
 * App widget provider that passes 3 to its base class, the same value the forecast configuration
 * activity uses.
 */
package yo.widget.forecast;

import yo.widget.BaseWidgetProvider;

public class ForecastWidgetProvider extends BaseWidgetProvider {

    public ForecastWidgetProvider() {
        super(3);
    }
}
