/*
 * List item base class that adds a fixed id, a mutable summary and a label to WeatherListItem. The
 * name is not kept in a field of its own: it is handed to the inherited setText, and getNameText
 * reads it back through getText. The three-argument constructor builds a TYPE_PROVIDER item whose
 * id is the provider id.
 */
package yo.host.ui.weather.settings;

import kotlin.jvm.internal.Intrinsics;

/**
 * List item with an id, a name and an optional summary.
 */
public class WeatherListItem2 extends WeatherListItem {
    private final String itemId;
    private CharSequence summary;
    /**
     * Item label, a text or an icon.
     */
    private ItemLabel label;

    public WeatherListItem2(WeatherItemType type, String id, String name, CharSequence summary) {
        super(type);
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        this.itemId = id;
        this.summary = summary;
        // The name is stored as the inherited item text, and getNameText is its only string view.
        setText(name);
    }

    /**
     * For provider rows the provider id doubles as the item id.
     */
    public WeatherListItem2(String providerId, String name, CharSequence summary) {
        this(WeatherItemType.TYPE_PROVIDER, providerId, name, summary);
    }

    public final String getItemId() {
        return this.itemId;
    }

    public final String getNameText() {
        // A null text yields an empty string, so callers never receive null from getNameText.
        CharSequence text = getText();
        String name = "";
        if (text != null) {
            String string = text.toString();
            if (string != null) {
                name = string;
            }
        }
        return name;
    }

    public final CharSequence getSummary() {
        return this.summary;
    }

    public final ItemLabel getLabel() {
        return this.label;
    }

    public final void setSummary(CharSequence charSequence) {
        this.summary = charSequence;
    }

    public final void setLabel(ItemLabel itemLabel) {
        this.label = itemLabel;
    }

    @Override
    public String toString() {
        // Prints the label through ItemLabel.toString, or "null" when no label has been set.
        return super.toString() + ", id=" + this.itemId + ", type=" + getType() + ", name=" + getNameText() + ", w=" + this.label;
    }
}
