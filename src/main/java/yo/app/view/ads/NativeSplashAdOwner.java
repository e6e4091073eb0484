/*
 * STAND-IN: ads are not rebuilt in this project. This class keeps the name and the members the app
 * calls, and shows no ad: nothing is loaded, nothing is displayed, and every "after the ad" callback
 * runs at once.
 */
package yo.app.view.ads;

import yo.app.App;

/**
 * Holds the native splash ad loaded during startup. Stand-in: never loaded.
 */
public final class NativeSplashAdOwner {
	private final App app;

	public NativeSplashAdOwner(App app) {
		this.app = app;
	}

	public boolean isLoaded() {
		return false;
	}

	public void dispose() {
	}
}
