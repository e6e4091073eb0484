/*
 * A list row that shows an error message together with a button caption.
 */
package yo.host.ui.weather.settings;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorListItem extends WeatherListItem {
    private final String buttonText;

    public ErrorListItem(String buttonText, String errorText) {
        // Mask 2 makes the base class use "" as the tag, with errorText as the row text.
        super(WeatherItemType.TYPE_ERROR, null, errorText, 2, null);
        Intrinsics.checkNotNullParameter(buttonText, "buttonText");
        Intrinsics.checkNotNullParameter(errorText, "errorText");
        this.buttonText = buttonText;
    }

    public final String getButtonText() {
        return this.buttonText;
    }
}
