package yo.host.ui.weather.settings;

/**
 * Label shown with an item, a text or an icon.
 */
public final class ItemLabel {
    /**
     * Label text.
     */
    public String text;
    /**
     * Label icon resource id.
     */
    public int iconResId;

    @Override
    public String toString() {
        // Debug text only: both fields may be null or zero, and they print as "null" or 0.
        return super.toString() + " t=" + text + " ic=" + this.iconResId;
    }
}
