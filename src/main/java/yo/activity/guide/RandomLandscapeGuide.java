/*
 * Offers the random-landscape feature as a NewFeatureDialogGuide. Confirming starts a
 * LandscapeDiscoveryGuide scrolled to "#random" and finishes this guide when that one finishes.
 * Cancelling finishes it directly. Every close marks the offer seen.
 */
package yo.activity.guide;

import rs.lib.mp.Analytics;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.locale.ErrorStrings;

import yo.app.R;
import yo.host.prefs.OfferPrefs;

public final class RandomLandscapeGuide extends NewFeatureDialogGuide {
	public RandomLandscapeGuide(GuideHost host) {
		super(host);
		setTitle(ErrorStrings.get("Random landscape"));
		setSummary(ErrorStrings.get("New landscape every day"));
		setImageResId(R.drawable.new_york_no_ads);
	}

	/**
	 * This guide stays running while the discovery guide is open.
	 */
	@Override
	public void onConfirm() {
		LandscapeDiscoveryGuide guide = new LandscapeDiscoveryGuide(host);
		guide.instant = true;
		guide.title = ErrorStrings.get("Random landscape");
		guide.scrollToLandscape = "#random";
		guide.scrollToMiddle = true;
		guide.onFinished.add(new LibEventListener<Guide>() {
			@Override
			public void onEvent(Guide finishedGuide) {
				RandomLandscapeGuide.this.finish();
			}
		});
		guide.start();
	}

	@Override
	protected void onCancelled() {
		// The running check avoids finishing twice, for example when onDestroy cancels the dialog
		// after the guide has already ended.
		if (!isRunning()) {
			return;
		}
		finish();
	}

	@Override
	protected void onDismissed() {
		// Runs on every close, whether by confirm, image tap or cancel, so the offer counts as
		// seen in all cases.
		OfferPrefs.setRandomLandscapeOfferSeen(true);
		Analytics.logEvent("new_random_landscape_offered");
	}
}
