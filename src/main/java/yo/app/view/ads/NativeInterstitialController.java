/*
 * STAND-IN: ads are not rebuilt in this project. This class keeps the name and the members the app
 * calls, and shows no ad: nothing is loaded, nothing is displayed, and every "after the ad" callback
 * runs at once.
 */
package yo.app.view.ads;

import android.app.AlertDialog;
import android.view.View;

import yo.activity.MainFragment;

/**
 * Native ad shown in a dialog at startup. Stand-in: openDialog (from the base) shows nothing and
 * runs its callback at once.
 */
public final class NativeInterstitialController extends NativeSplashAdController {
	public NativeInterstitialController(MainFragment fragment) {
		super(fragment, 0, 0);
	}

	@Override
	protected AlertDialog.Builder doBuildDialog(View view) {
		return new AlertDialog.Builder(view.getContext());
	}
}
