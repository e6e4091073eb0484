/*
 * Runs on moment dispatcher events while nowcasting is on. It applies a newly due nowcast
 * interval, resets expired local weather data and recomputes, then reapplies user settings when
 * the data is fresh. It re-checks disposal and nowcasting state because it runs later than it was
 * posted.
 */
package yo.lib.mp.model.location.moment;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.weather.ForecastInterval;
import app.weather.WeatherData;
import rs.lib.mp.time.Clock;
import yo.lib.mp.model.location.weather.CurrentWeatherLoader;
import yo.lib.mp.model.location.weather.LocationWeather;

final class SyncTask implements Function0<Unit> {
	private final MomentWeatherController controller;

	SyncTask(MomentWeatherController controller) {
		this.controller = controller;
	}

	@Override
	public Unit invoke() {
		if (MomentWeatherController.isDisposed(controller)) return Unit.INSTANCE;
		MomentModel momentModel = MomentWeatherController.getMomentModel(controller);
		LocationWeather set = momentModel.location.weather;
		CurrentWeatherLoader current = set.current;
		String providerId = current.getSource();

		// The same test as scheduleNowcastingSwitch; it is repeated because this task may run
		// before a queued switch removes the listener.
		final boolean nowcastingEnabled = momentModel.getMoment().isLive() && "foreca-nowcasting".equals(String.valueOf(providerId));

		if (!nowcastingEnabled) return Unit.INSTANCE;

		ForecastInterval nextNowcastMoment = MomentWeatherController.peekNowcastMoment(controller);
		// Only a non-null interval that differs from pendingMoment by Objects.equals is applied.
		if (!Objects.equals(MomentWeatherController.getPendingMoment(controller), nextNowcastMoment) && nextNowcastMoment != null) MomentWeatherController.applyMoment(controller, nextNowcastMoment);
		WeatherData weatherCollection = MomentWeatherController.getWeatherCollection(controller);
		// An unset observed time means the copy was never filled, so it is not reset. After a
		// reset, requestUpdate clears started, so start() runs a full update right away.
		if (!Clock.isUnset(weatherCollection.observedTime) && weatherCollection.isExpired()) {
			weatherCollection.reset();
			controller.requestUpdate();
			controller.start();
		}
		// User settings are reapplied only while the location is available and the local data is
		// not expired.
		if (momentModel.location.isAvailable() && !weatherCollection.isExpired()) MomentWeatherController.applyUserSettingsFor(controller);
		return Unit.INSTANCE;
	}
}
