/*
 * Sets the stateListener's registration on WeatherManager when setActive changes state. Disabling
 * removes it even after disposal. Enabling, unless disposed, adds it and syncs at once so current
 * global data is picked up without waiting for a change event.
 */
package yo.lib.mp.model.location.moment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.weather.WeatherManager;

final class NowcastingToggle implements Function0<Unit> {

	private final boolean enabled;
	private final MomentWeatherController controller;

	NowcastingToggle(boolean isEnabled, MomentWeatherController controller) {
		this.enabled = isEnabled;
		this.controller = controller;
	}

	@Override
	public Unit invoke() {
		if (!enabled) {
			WeatherManager.listeners.removeListener(MomentWeatherController.getStateListener(controller));
			return Unit.INSTANCE;
		}
		if (MomentWeatherController.isDisposed(controller)) return Unit.INSTANCE;
		WeatherManager.listeners.addListener(MomentWeatherController.getStateListener(controller));
		MomentWeatherController.syncWeatherSetFor(controller);
		return Unit.INSTANCE;
	}
}
