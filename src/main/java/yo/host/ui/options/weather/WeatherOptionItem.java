/*
 * Extends the landscape UI state with a mutable subtitle, empty by default, which the weather
 * settings view model fills in for the forecast row.
 */
package yo.host.ui.options.weather;

import yo.host.ui.landscape.menu.action.LandscapeUiState;

public final class WeatherOptionItem extends LandscapeUiState {
    public String subtitle = "";

    public WeatherOptionItem(boolean available, int id, String title) {
        super(available, id, title);
    }

    public WeatherOptionItem(boolean available) {
        super(available);
    }
}
