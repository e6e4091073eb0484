/*
 * Builds a Location2 for the given id on the host's location manager and a moment model over it
 * with astronomy enabled, and exposes both; getLocation and getCurrentLocation return the same
 * object.
 */
package yo.app.model;

import rs.lib.mp.Logger;

import yo.host.Host;
import yo.lib.mp.model.location.Location2;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.weather.LocationWeather;

public class MomentModelHolder {
	private MomentModel momentModel;
	private Location2 location;

	public MomentModelHolder(String id) {
		LocationManager c = Host.getInstance().getModel().getLocationManager();
		this.location = new Location2(c, id);
		this.momentModel = new MomentModel(this.location, "main moment model");
		this.momentModel.astro.setEnabled(true);
	}

	/**
	 * Disposes the model before the location it was built on; both getters return null afterwards.
	 */
	public void dispose() {
		this.momentModel.dispose();
		this.momentModel = null;
		this.location.dispose();
		this.location = null;
	}

	public Location2 getLocation() {
		return this.location;
	}

	public Location2 getCurrentLocation() {
		return this.location;
	}
	public MomentModel getMomentModel() {
		return this.momentModel;
	}

	public void setAnimated(boolean v) {
		// In test runs weather animation is turned off, whatever value is passed.
		if (Logger.isTest) {
			v = false;
		}
		LocationWeather components = this.location.weather;
		components.current.setAnimated(v);
		components.forecast.setAnimated(v);
	}
}
