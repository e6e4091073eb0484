/*
 * Lists the forecast weather providers as a single-choice list and stores the chosen one when the
 * screen stops. onCreateActions builds one row per provider, with the row index as its action id.
 * It also records the configured provider in both selectedForecastId and savedForecastId. A click
 * overwrites savedForecastId, and onStop writes it through WeatherManager and applies the
 * controller's changes when the two ids differ. Back presses are not consumed here.
 */
package yo.tv.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.mp.locale.ErrorStrings;

import app.weather.WeatherManager;

import yo.app.R;
import yo.host.ui.weather.settings.ForecastSettingsViewModel;
import yo.host.ui.weather.settings.ItemDetails;
import yo.host.ui.weather.settings.WeatherSettingsController;
import yo.lib.mp.model.location.LocationInfo;

public class ForecastFragment extends SettingsStepFragment {

    /**
     * Providers in row order; an action id is an index into this list.
     */
    private List<ItemDetails> forecastList;
    /**
     * Provider id checked at creation; it stays null when no row matches the configured provider.
     */
    private String selectedForecastId;
    /**
     * Provider id to write on stop, taken from the clicked row, with an empty name stored as null.
     */
    private String savedForecastId;
    private WeatherSettingsController forecastModel;

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = ErrorStrings.get("Weather forecast");
        String breadcrumb = getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction item) {
        int position = (int)item.getId();
        ItemDetails itemDetails = forecastList.get(position);
        String name =  itemDetails.name;
        savedForecastId = "".equals(name) ? null : name;
        super.onGuidedActionClicked(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controller is built before super.onCreate because the base class builds the actions
        // there, and onCreateActions reads the fallback location from it.
        forecastModel = new WeatherSettingsController();
        forecastModel.refreshLocation();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        // The ids are compared with !=, so a write happens whenever savedForecastId is not the
        // same object as the id recorded at creation.
        if (selectedForecastId != savedForecastId) {
            WeatherManager.setProviderId("forecast", savedForecastId);
            forecastModel.applyChanges();
        }

        super.onStop();
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        LocationInfo fallbackInfo = forecastModel.getFallbackLocation();
        // The fallback location's isMarkedLocationAlt flag is passed on to choose which provider
        // list is offered.
        boolean nonPremise = fallbackInfo.isMarkedLocationAlt();
        List<ItemDetails> items = ForecastSettingsViewModel.getProviderList(nonPremise);
        String currentProviderId = WeatherManager.getProviderId("forecast");
        // A missing provider id becomes "", which matches a row whose name is empty, so that row
        // starts checked.
        if (currentProviderId == null) currentProviderId = "";
        for (int i = 0; i < items.size(); i++) {
            ItemDetails itemDetails = items.get(i);
            CharSequence summary = itemDetails.summary == null ? "" : itemDetails.summary.toString();
            GuidedAction.Builder edit = new GuidedAction.Builder(getActivity())
                    .id(i)
                    .title(itemDetails.description)
                    .checkSetId(1)
                    .description(summary);
            GuidedAction action = edit.build();
            // Only a row whose name equals the configured id is checked and sets both ids; with no
            // match both stay null.
            if (itemDetails.name.equals(currentProviderId)) {
                selectedForecastId = currentProviderId;
                savedForecastId = currentProviderId;
                action.setChecked(true);
            }
            actions.add(action);
        }
        forecastList = items;
        super.onCreateActions(actions, savedInstanceState);
    }
}
