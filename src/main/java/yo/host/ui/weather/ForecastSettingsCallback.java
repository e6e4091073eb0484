/*
 * Adapts a one-argument Kotlin function to the activity: each call casts the value to Integer,
 * passes it to onItemSelected and returns null.
 */
package yo.host.ui.weather;

import kotlin.jvm.functions.Function1;

public final class ForecastSettingsCallback implements Function1 {
	public final ForecastWeatherSettingsActivity activity;
	public ForecastSettingsCallback(ForecastWeatherSettingsActivity activity) {
		this.activity = activity;
	}
	@Override
	public final Object invoke(Object value) {
		this.activity.onItemSelected((Integer)value);
		return null;
	}
}
