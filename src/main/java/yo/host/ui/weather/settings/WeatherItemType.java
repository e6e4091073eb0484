package yo.host.ui.weather.settings;

/**
 * Type of an item in the weather settings list.
 */
public enum WeatherItemType {
    /**
     * Each constant names one kind of row; no ordinals or values are stored here.
     */
    TYPE_PROVIDER, TYPE_STATION, TYPE_LOADING, TYPE_ERROR, TYPE_HEADER, TYPE_ADD_CUSTOM_WEATHER_STATION;
}
