/*
 * STAND-IN: ads are not rebuilt in this project. This class keeps the name and the members the app
 * calls, and shows no ad: nothing is loaded, nothing is displayed, and every "after the ad" callback
 * runs at once.
 */
package yo.app.view.ads;

import yo.app.App;

/**
 * Full-screen ad between screens. Stand-in: never shows; showYoInterstitial continues at once.
 */
public final class InterstitialController {
	private final App app;

	public InterstitialController(App app) {
		this.app = app;
	}

	public void start() {
	}

	/**
	 * No ad is shown, so the callback (what follows the closed ad) runs now.
	 */
	public void showYoInterstitial(Runnable afterClose) {
		if (afterClose != null) {
			afterClose.run();
		}
	}

	public void requestShow() {
	}

	public void dispose() {
	}
}
