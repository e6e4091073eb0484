/*
 * Declares the inspector widget provider, passing 4 to the base provider.
 */
package yo.widget.inspector;

import yo.widget.BaseWidgetProvider;

public class InspectorWidgetProvider extends BaseWidgetProvider {

    public InspectorWidgetProvider() {
        super(4);
    }
}
