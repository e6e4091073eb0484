/*
 * STAND-IN: ads are not rebuilt in this project. This class keeps the name and the members the app
 * calls, and shows no ad: nothing is loaded, nothing is displayed, and every "after the ad" callback
 * runs at once.
 */
package yo.app.view.ads;

import android.app.Activity;

import yo.activity.MainFragment;

/**
 * Ad dialog shown on leaving the app with Back. Stand-in: no ad, so openDialog does what the
 * dialog's exit button does and closes the activity.
 */
public final class ExitAdController {
	private MainFragment fragment;

	public ExitAdController(MainFragment fragment) {
		this.fragment = fragment;
	}

	public void start() {
	}

	public void openDialog() {
		Activity activity = fragment.getActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	public void dispose() {
		fragment = null;
	}
}
