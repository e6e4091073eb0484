/*
 * Hosts the TV settings screens. The root settings menu is added once the host has loaded. Back
 * presses go first to the current step if it is a SettingsStepFragment.
 */
package yo.tv.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;

import yo.host.Host;

@TargetApi(11)
public class TvSettingsActivity extends Activity {
	private boolean destroyed;

	private void addSettingsFragment(Bundle bundle) {
		// The load callback can arrive after onDestroy, so nothing is added then. With a saved
		// bundle the root is not added again, since only a fresh start adds it.
		if (destroyed) {
			return;
		}
		if (bundle == null) {
			GuidedStepFragment.addAsRoot(this, new SettingsFragment(), android.R.id.content);
		}
	}

	@Override
	public void onBackPressed() {
		GuidedStepFragment fragment = GuidedStepFragment.getCurrentGuidedStepFragment(getFragmentManager());
		if (fragment == null) {
			super.onBackPressed();
			return;
		}
		// A step that returns true from handleBackPressed consumes the press.
		if (!(fragment instanceof SettingsStepFragment) || !((SettingsStepFragment)fragment).handleBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		Host.getInstance().startLoad(() -> addSettingsFragment(bundle));
	}

	@Override
	protected void onDestroy() {
		this.destroyed = true;
		super.onDestroy();
	}
}
