/*
 * STAND-IN: ads are not rebuilt in this project. This class keeps the name and the members the app
 * calls, and shows no ad: nothing is loaded, nothing is displayed, and every "after the ad" callback
 * runs at once.
 */
package yo.app.view.ads;

import yo.app.App;

/**
 * Holds a preloaded rewarded video (radar unlock). Stand-in: never loading, never loaded.
 */
public final class RewardedVideoOwner {
	private final App app;

	public RewardedVideoOwner(App app) {
		this.app = app;
	}

	public boolean isLoading() {
		return false;
	}

	public boolean isLoaded() {
		return false;
	}

	public void load() {
	}

	public void dispose() {
	}
}
