/*
 * Lets the user pick the unit for one aspect, named by the aspectId argument, or the pressure
 * level reference when the aspect is "pressureLevel". onCreateActions reads the argument and
 * builds one row per option, with the row index as the action id into options. onStart checks the
 * current value and clears the changed flag. A click records the option, and onStop writes it into
 * the custom unit system, selects that system and invalidates the options store so it is saved.
 */
package yo.tv.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lib.android.util.StringUtil;

import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.units.UnitManager;
import rs.lib.mp.units.UnitSystem;

import yo.app.R;
import yo.lib.model.repository.Options;

public class UnitsFragment extends GuidedStepFragment {

	private static final String[] unitSystems = new String[] { "us", "metric", "uk", "finland", "russia" };

	public static String ARG_ASPECT_ID = "aspectId";
	private String aspectId;

	private String[] options;
	private String selectedOption;
	/**
	 * Set only by a click, so stopping without a click saves nothing.
	 */
	private boolean changed = false;

	private void saveUnits() {
		if (!changed) {
			return;
		}
		// Edits always go into the "custom" system, which is then selected, even if another system
		// was current before.
		UnitSystem customUnits = UnitManager.getSystem("custom");
		if (StringUtil.areEqual(aspectId, "pressureLevel")) {
			customUnits.setPressureLevel(selectedOption);
		}
		else {
			String metricId = aspectId;
			String metricValue = selectedOption;
			customUnits.setUnit(metricId, metricValue);
		}
		customUnits.apply();
		UnitManager.selectSystem("custom");
		// The options store writes the selected unit system when it saves.
		Options.getWrite().invalidate();
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String aspectTitle = UnitManager.getTitle(aspectId);
		String title = ErrorStrings.get(aspectTitle);
		String breadcrumb = getString(R.string.app_name);
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int position = (int)action.getId();
		selectedOption = options[position];
		changed = true;
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onStart() {
		super.onStart();
		changed = false;
		UnitSystem customUnits = UnitManager.getCurrentSystem();
		if (StringUtil.areEqual(aspectId, "pressureLevel")) {
			selectedOption = customUnits.getPressureLevel();
		}
		else {
			selectedOption = customUnits.getUnit(aspectId);
		}
		// A current value that is not among the options falls back to the first row.
		int index = Arrays.asList(options).indexOf(selectedOption);
		if (index == -1) {
			index = 0;
		}
		this.getActions().get(index).setChecked(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		saveUnits();
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The arguments must carry ARG_ASPECT_ID. aspectId is set here during onCreate, before
		// onCreateGuidance and onStart read it.
		aspectId = args.getString(ARG_ASPECT_ID);

		UnitSystem customUnits = UnitManager.getCurrentSystem();
		if (StringUtil.areEqual(aspectId, "pressureLevel")) {
			selectedOption = customUnits.getPressureLevel();
			options = new String[] { "sea", "location" };
		}
		else {
			selectedOption = customUnits.getUnit(aspectId);
			Map<String, Object> unitsList = UnitManager.getUnits(aspectId);
			options = new String[unitsList.size()];
			// Option order follows the key order of the unit map, and a clicked row's index maps
			// back into options.
			unitsList.keySet().toArray(options);
		}

		for (int i = 0; i < options.length; i++) {
			String unitsId =  options[i];
			String unitsName = null;
			if (StringUtil.areEqual(aspectId, "pressureLevel")) {
				// The pressure options are "sea" and "location"; any id other than "sea" is
				// labelled "Location level".
				unitsName = ErrorStrings.get("sea".equals(unitsId) ? "Sea level" : "Location level");
			}
			else {
				unitsName = UnitManager.getName(unitsId);
			}
			GuidedAction action = new GuidedAction.Builder(getActivity())
					.id(i)
					.title(unitsName)
					.checkSetId(1)
					.build();
			if (StringUtil.areEqual(unitsId, selectedOption)) {
				action.setChecked(true);
			}
			actions.add(action);
		}
		super.onCreateActions(actions, savedInstanceState);
	}
}
