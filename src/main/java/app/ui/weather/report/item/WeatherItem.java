/*
 * Wraps one reportable weather type id for the report list: the constructor and getDescription
 * look the id up through titleOf and ErrorStrings, selection is stored as the base item's
 * highlight, and getIconResId prefers an icon set through setIconId over one picked from the id
 * and the night flag.
 */
package app.ui.weather.report.item;

import core.ui.weather.report.item.WeatherTypeItem;
import rs.lib.mp.locale.ErrorStrings;
import yo.app.R;

/**
 * A weather type the user can report ("rain", "overcast", "partlyCloudy", "clear",
 * "thunderstorm", "snow"): its label, a longer description, and a day or night icon. Selecting
 * the item highlights it.
 */
public final class WeatherItem extends WeatherTypeItem {
    private final String id;
    private int iconId;
    private boolean night;

    public WeatherItem(String id) {
        // The label is the localized title of the id; an unknown id is looked up as it stands.
        super(0, ErrorStrings.get(titleOf(id)));
        this.id = id;
    }

    public final String getId() {
        return this.id;
    }

    /**
     * Fixes the icon for both day and night.
     */
    public final void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public final void setNight(boolean night) {
        this.night = night;
    }

    public final void setSelected(boolean selected) {
        setHighlighted(selected);
    }

    public final boolean isSelected() {
        return isHighlighted();
    }

    public final String getDescription() {
        return ErrorStrings.get(titleOf(this.id));
    }

    @Override
    public int getIconResId() {
        // Zero means no icon was set; only "clear" and "partlyCloudy" then differ by night, and
        // ids without a case, such as "thunderstorm", get the default icon.
        if (this.iconId != 0) {
            return this.iconId;
        }
        switch (this.id) {
            case "clear":
                return this.night ? R.drawable.weather_icons_large_02 : R.drawable.weather_icons_large_01;
            case "partlyCloudy":
                return this.night ? R.drawable.weather_icons_large_04 : R.drawable.weather_icons_large_03;
            case "overcast":
                return R.drawable.weather_icons_large_05;
            case "rain":
                return R.drawable.weather_icons_large_06;
            case "snow":
                return R.drawable.weather_icons_large_07;
            default:
                return R.drawable.weather_icons_large_15;
        }
    }

    /**
     * Maps ids to the keys ErrorStrings translates; any other id is returned unchanged and used as
     * its own key.
     */
    private static String titleOf(String id) {
        switch (id) {
            case "rain":
                return "Rain";
            case "overcast":
                return "Overcast";
            case "partlyCloudy":
                return "Partly cloudy";
            case "clear":
                return "Clear";
            case "thunderstorm":
                return "Thunderstorm";
            case "snow":
                return "Snow";
            default:
                return id;
        }
    }
}
