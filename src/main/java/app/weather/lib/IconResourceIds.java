package app.weather.lib;

import yo.app.R;

/**
 * Drawable ids of the weather icon sets used by widgets and lists.
 * The colour icons weather_icons_color_large_NN carry the numbers of the weather icon picker
 * (00 empty ... 40 unsupported, see yo.lib.gl.ui.weather.WeatherIcon); their ids follow one
 * another, so the icon for a picked number is {@code defaultIcon + number}. The "colorBright" set
 * swaps the day sky icons 01 to 07 for bright ones and the night sky icons 21 to 24 for one bright
 * night icon; the "shape" set swaps the thunderstorm icon for its shape version.
 */
public final class IconResourceIds {
    public static final int defaultIcon = R.drawable.weather_icons_color_large_00;

    public static final int shapeOriginal = R.drawable.weather_icons_color_large_16;
    public static final int shapeReplacement = R.drawable.weather_icons_shape_large_16;

    public static final int colorIcon1 = R.drawable.weather_icons_color_large_01;
    public static final int colorIcon2 = R.drawable.weather_icons_color_large_02;
    public static final int colorIcon3 = R.drawable.weather_icons_color_large_03;
    public static final int colorIcon4 = R.drawable.weather_icons_color_large_04;
    public static final int colorIcon5 = R.drawable.weather_icons_color_large_05;
    public static final int colorIcon6 = R.drawable.weather_icons_color_large_06;
    public static final int colorIcon7 = R.drawable.weather_icons_color_large_07;

    public static final int brightIcon1 = R.drawable.weather_icons_bright_large_01;
    public static final int brightIcon2 = R.drawable.weather_icons_bright_large_02;
    public static final int brightIcon3 = R.drawable.weather_icons_bright_large_03;
    public static final int brightIcon4 = R.drawable.weather_icons_bright_large_04;
    public static final int brightIcon5 = R.drawable.weather_icons_bright_large_05;
    public static final int brightIcon6 = R.drawable.weather_icons_bright_large_06;
    public static final int brightIcon7 = R.drawable.weather_icons_bright_large_07;

    /**
     * The night sky icons 21 to 24 all take one bright icon.
     */
    public static final int colorRangeStart = R.drawable.weather_icons_color_large_21;
    public static final int colorRangeEnd = R.drawable.weather_icons_color_large_24;
    public static final int brightRangeIcon = R.drawable.weather_icons_bright_large_21;

    private IconResourceIds() {
    }
}
