/*
 * Holds process-wide state: one location manager and one landscape repository, created when the
 * class loads, plus static session, config and display slots. startup() starts both services, and
 * SessionInitTask gathers their load tasks under one parent task.
 */
package app.session;

import rs.lib.mp.task.ParentTask;
import yo.lib.mp.gl.landscape.model.LandscapeRepository;
import yo.lib.mp.model.location.LocationManager;

/**
 * This class is container for all global data.
 *
 * To initialize app globals you have to call {@link #startup()}
 */
public final class AppGlobals {

	public static final AppGlobals instance = new AppGlobals();

	private static final LocationManager location = new LocationManager();
	private static final LandscapeRepository landscapes = new LandscapeRepository();

	public static Session session;
	public static Config config;
	public static Display display;

	private AppGlobals() {
	}

	public static final void startup() {
		location.start();
		landscapes.start();
	}

	public final LandscapeRepository getLandscapes() {
		return landscapes;
	}

	public final LocationManager getLocation() {
		return location;
	}

	/**
	 * An instance method that writes the static field, so AppGlobals.config changes for every
	 * reader.
	 */
	public final void setConfig(Config config) {
		AppGlobals.config = config;
	}

	public static final class SessionInitTask extends ParentTask {

		@Override
		protected void doInit() {
			// The parent cannot be cancelled; its two children load locations and landscapes.
			this.setCancellable(false);
			AppGlobals globals = AppGlobals.instance;
			this.add(globals.getLocation().createLoadTask());
			this.add(globals.getLandscapes().requestLoadTask());

		}
	}
}
