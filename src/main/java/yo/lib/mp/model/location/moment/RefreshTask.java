/*
 * Deferred call to requestUpdate, posted by the override weather listener so the update runs on
 * the location's thread controller.
 */
package yo.lib.mp.model.location.moment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class RefreshTask implements Function0<Unit> {

	private final MomentWeatherController controller;

	RefreshTask(MomentWeatherController controller) {
		this.controller = controller;
	}
	@Override
	public Unit invoke() {
		controller.requestUpdate();
		return Unit.INSTANCE;
	}
}
