/*
 * STAND-IN: ads are not rebuilt in this project. This class keeps the name and the members the app
 * calls, and shows no ad: nothing is loaded, nothing is displayed, and every "after the ad" callback
 * runs at once.
 */
package yo.app.view.ads;

import rs.lib.mp.task.Task2;

/**
 * Loads the native splash ad as part of the startup preload. Stand-in: finishes at once without an
 * ad, so the preload never waits for it.
 */
public final class NativeSplashAdLoadTask extends Task2 {
	private final NativeSplashAdOwner owner;
	/**
	 * Load time limit in ms; nothing is loaded, so it is not used.
	 */
	public long timeoutMs;

	public NativeSplashAdLoadTask(NativeSplashAdOwner owner) {
		this.owner = owner;
	}

	@Override
	protected void doStart() {
		done();
	}
}
