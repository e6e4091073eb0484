package core.ui.weather.report.item;

/**
 * One cell of the weather-type grid: an icon, a label and a highlight. A highlighted cell shows
 * its highlighted icon when it has one (-1 means none).
 */
public class WeatherTypeItem {
    private int iconResId;
    private int highlightedIconResId = -1;
    private CharSequence text;
    private boolean highlighted;

    public WeatherTypeItem(int iconResId, CharSequence text) {
        this.iconResId = iconResId;
        this.text = text;
    }

    public int getIconResId() {
        return this.iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public final int getHighlightedIconResId() {
        return this.highlightedIconResId;
    }

    public final void setHighlightedIconResId(int resId) {
        this.highlightedIconResId = resId;
    }

    public final CharSequence getText() {
        return this.text;
    }

    public final void setText(CharSequence text) {
        this.text = text;
    }

    public final boolean isHighlighted() {
        return this.highlighted;
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
