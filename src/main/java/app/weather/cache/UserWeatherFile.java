/*
 * Reads the user weather JSON from the weather cache directory, treating a missing file as no
 * data, and applies the loaded object to WeatherManager.userWeather.
 */
package app.weather.cache;

import kotlinx.serialization.json.JsonObject;

import app.weather.WeatherManager;
import rs.lib.mp.json.JsonFile;

public final class UserWeatherFile extends JsonFile {
	public UserWeatherFile() {
		super("cache://weather/user_weather.json");
		this.setIgnoreMissing(true);
	}

	@Override
	protected void onLoaded(JsonObject mpJson) {
		WeatherManager.userWeather.updateFromJson(mpJson);
	}
}
