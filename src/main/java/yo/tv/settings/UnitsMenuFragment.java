/*
 * Builds a leanback guided-step menu of unit settings and keeps it in step with UnitManager's
 * current system. onCreateActions fixes the aspect order in aspectIds, which later code indexes
 * both by action id and by row position. onStart rewrites every row's description from the current
 * system, and a click pushes a UnitsFragment for the chosen aspect.
 */
package yo.tv.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.units.UnitManager;
import rs.lib.mp.units.UnitSystem;

import yo.app.R;

/**
 * Units menu: one row per aspect (the unit aspects, then the pressure level); a row opens
 * {@link UnitsFragment} for its aspect. Action ids index into the aspect list.
 */
public class UnitsMenuFragment extends GuidedStepFragment {
    /**
     * Filled in onCreateActions; its last slot is always "pressureLevel", after the ASPECTS
     * entries.
     */
    private String[] aspectIds;

    private String getAspectText(String aspectId) {
        UnitSystem system = UnitManager.getCurrentSystem();
        // pressureLevel is not a unit aspect: its text comes from the system's pressure level,
        // where "sea" gives Sea level and any other value gives Location level.
        if ("pressureLevel".equals(aspectId)) {
            return ErrorStrings.get("sea".equals(system.getPressureLevel()) ? "Sea level" : "Location level");
        }
        String unitId = system.getUnit(aspectId);
        // An aspect with no unit in the current system shows an empty description.
        return unitId == null ? "" : UnitManager.getName(unitId);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = ErrorStrings.get("Units");
        String breadcrumb = getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        String[] aspects = UnitManager.ASPECTS;
        // One extra slot for pressureLevel: with, say, three ASPECTS the menu has four rows, with
        // ids 0 to 3.
        aspectIds = new String[aspects.length + 1];
        System.arraycopy(aspects, 0, aspectIds, 0, aspects.length);
        aspectIds[aspects.length] = "pressureLevel";
        for (int i = 0; i < aspectIds.length; i++) {
            String aspectId = aspectIds[i];
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id(i)
                    .title(ErrorStrings.get(UnitManager.getTitle(aspectId)))
                    .description(getAspectText(aspectId))
                    .build();
            actions.add(action);
        }
        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // UnitsFragment saves on stop, so the rows are refreshed on return.
        List<GuidedAction> actions = getActions();
        // Row i matches aspectIds[i] because the actions were added in that order with id i.
        for (int i = 0; i < actions.size(); i++) {
            actions.get(i).setDescription(getAspectText(aspectIds[i]));
            notifyActionChanged(i);
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        Bundle args = new Bundle();
        args.putString(UnitsFragment.ARG_ASPECT_ID, aspectIds[(int) action.getId()]);
        UnitsFragment fragment = new UnitsFragment();
        fragment.setArguments(args);
        GuidedStepFragment.add(getFragmentManager(), fragment);
        super.onGuidedActionClicked(action);
    }
}
