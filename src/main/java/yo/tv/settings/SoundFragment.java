/*
 * Offers eleven volume steps from 0% to 100% as a single-choice list. Row id i stands for volume
 * i/10, which a click stores in SoundPrefs.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.mp.locale.ErrorStrings;

import yo.app.R;
import yo.host.prefs.SoundPrefs;

@SuppressLint("NewApi")
public class SoundFragment extends GuidedStepFragment {

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = ErrorStrings.get("Sound");
		String breadcrumb = null;
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// For example, clicking the 70% row (id 7) stores 0.7.
		SoundPrefs.setVolume((int)action.getId() / 10.0f);
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		float volume = SoundPrefs.getVolume() * 100;
		for (int i = 0; i < 11; i++) {
			float stepVolume = i * 10;
			String value = (int)Math.floor(stepVolume) + "%";
			GuidedAction action = new GuidedAction.Builder()
				.id(i)
				.title(value)
				.checkSetId(1)
				.build();
			// A row is checked when the stored volume is less than 10 points from its step. At
			// exactly 30%, only the 30% row qualifies, because 20 and 40 are exactly 10 away.
			if (Math.abs(volume - stepVolume) < 10) {
				action.setChecked(true);
			}
			actions.add(action);
		}
		super.onCreateActions(actions, savedInstanceState);
	}
}
