/*
 * Base row for the weather settings list: a fixed type, a tag, display text and a selected flag.
 * Header and error rows extend it.
 */
package yo.host.ui.weather.settings;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class WeatherListItem {

    private String tag;
    private CharSequence text;
    private final WeatherItemType type;
    private boolean selected;

    public WeatherListItem(WeatherItemType type, String tag, String text) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(tag, "tag");
        this.type = type;
        this.tag = tag;
        this.text = text;
    }

    public final String getTag() {
        return this.tag;
    }

    public final CharSequence getText() {
        return this.text;
    }

    public final WeatherItemType getType() {
        return this.type;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setText(CharSequence charSequence) {
        this.text = charSequence;
    }

    /**
     * Fills in defaults from mask bits: bit 2 replaces the tag with "" and bit 4 replaces the text
     * with null. For example, mask 2 with text "x" gives tag "" and text "x".
     */
    public WeatherListItem(WeatherItemType weatherItemType, String tag, String text, int mask, DefaultConstructorMarker marker) {
        this(weatherItemType, (mask & 2) != 0 ? "" : tag, (mask & 4) != 0 ? null : text);
    }

    public WeatherListItem(WeatherItemType type) {
        // A row of the given type with tag "" and no text.
        this(type, "", null, 4, null);
        Intrinsics.checkNotNullParameter(type, "type");
    }
}
