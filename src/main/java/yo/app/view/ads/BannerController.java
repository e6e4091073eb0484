/*
 * STAND-IN: ads are not rebuilt in this project. This class keeps the name and the members the app
 * calls, and shows no ad: nothing is loaded, nothing is displayed, and every "after the ad" callback
 * runs at once.
 */
package yo.app.view.ads;

import yo.app.App;

/**
 * Banner ad under the landscape. Stand-in: shows nothing.
 */
public final class BannerController {
	private final App app;

	public BannerController(App app) {
		this.app = app;
	}

	public void start() {
	}

	public void dispose() {
	}
}
