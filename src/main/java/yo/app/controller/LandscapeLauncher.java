package yo.app.controller;

import yo.activity.MainFragment;

/**
 * Landscape launches of the main fragment; started once the app is ready and disposed with the
 * fragment's view.
 */
public final class LandscapeLauncher {
	private MainFragment fragment;
	private boolean isStarted;

	public LandscapeLauncher(MainFragment fragment) {
		this.fragment = fragment;
	}

	public void start() {
		isStarted = true;
	}

	public void dispose() {
		isStarted = false;
		fragment = null;
	}
}
