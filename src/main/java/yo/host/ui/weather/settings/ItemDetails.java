package yo.host.ui.weather.settings;

/**
 * Provider item details.
 */
public final class ItemDetails {
    /**
     * Provider name.
     */
    public String name = "";
    /**
     * Provider short description.
     */
    public String description = "";
    /**
     * Provider usage summary.
     */
    public CharSequence summary;
}
