package yo.host.ui.options;

import android.os.Bundle;

import n.e.host.HostActivity;
import rs.lib.mp.locale.ErrorStrings;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.weather.WeatherPropertiesFragment;

/**
 * Weather settings of one location (its current weather and forecast providers), opened from the
 * weather settings screen. The location is the "extra_location_id" extra, or the home location.
 * It always returns RESULT_OK, so the caller re-reads the settings.
 */
public class LocationWeatherSettingsActivity extends HostActivity<WeatherPropertiesFragment> {
    public LocationWeatherSettingsActivity() {
        super(Host.getInstance().workDelegate, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.location_weather_settings_activity);
        setTitle(ErrorStrings.get("Weather"));
        setResult(RESULT_OK);
    }

    @Override
    protected WeatherPropertiesFragment doCreateFragment(Bundle savedInstanceState) {
        String locationId = getIntent().getStringExtra("extra_location_id");
        return WeatherPropertiesFragment.newInstance(locationId != null ? locationId : "#home");
    }
}
