/*
 * Shows onboarding guides through the fragment's GuideHost and opens a landscape gallery page
 * through the fragment's URL router. The welcome guide is marked showOnce. It is shown by
 * showGuideIfNeeded only when Flags.guideEnabled is set, and by startTestController
 * unconditionally.
 */
package yo.activity;

import java.util.Random;

import rs.lib.mp.Flags;

import yo.activity.guide.Guide;
import yo.activity.guide.GuideHost;
import yo.activity.guide.NewLandscapesGuide;
import yo.activity.guide.WelcomeGuide;

public final class GuideController {
	private final MainFragment fragment;
	private Random random;

	public GuideController(MainFragment fragment) {
		this.fragment = fragment;
		random = new Random();
	}

	public final void onStart() {
	}

	public final void onStop() {
	}

	private final void showWelcomeGuide() {
		GuideHost host = this.fragment.getGuideHost();
		Guide guide = new WelcomeGuide(host);
		guide.showOnce = true;
		host.showGuide(guide);
	}

	public final void showGuideIfNeeded() {
		if (Flags.guideEnabled) {
			showWelcomeGuide();
		}
	}

	/**
	 * Testing intent: the welcome guide at once, whatever the guide flag.
	 */
	public final void startTestController() {
		showWelcomeGuide();
	}

	public final void showHomeGuide() {
		GuideHost host = this.fragment.getGuideHost();
		NewLandscapesGuide guide = new NewLandscapesGuide(host);
		guide.showOnce = true;
		// The home guide shows its dialog first, runs silently and, like the welcome guide, is
		// marked showOnce.
		guide.showDialogFirst = true;
		guide.silent = true;
		host.showGuide(guide);
	}

	public final void openLandscapeGallery() {
		String url;

		url = "http://landscape.weatherapp.example/l/americana#commento-c5d558bd51e139009346a83dca6390689ffbdf1d768d51d4771a63afd2b6b9e0";
		// The fixed gallery address goes to the router's landscape URL handling rather than to a
		// generic link opener.
		fragment.getUrlRouter().openLandscapeUrl(url);
	}
}
