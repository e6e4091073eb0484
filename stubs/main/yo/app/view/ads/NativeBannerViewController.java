/*
 * STAND-IN: ads are not rebuilt in this project. This class keeps the name and the members the app
 * calls, and shows no ad: nothing is loaded, nothing is displayed, and every "after the ad" callback
 * runs at once.
 */
package yo.app.view.ads;

import android.view.View;

/**
 * Native banner rows in lists (location search, landscape organizer). Stand-in: binds nothing,
 * so the rows stay empty.
 */
public final class NativeBannerViewController {
	private final boolean personalizedAdsEnabled;
	public String tag;
	public boolean loggingEnabled;

	public NativeBannerViewController(boolean personalizedAdsEnabled) {
		this.personalizedAdsEnabled = personalizedAdsEnabled;
	}

	public void bindView(String adId, View view) {
	}

	public void stop(String adId) {
	}

	public void dispose() {
	}
}
