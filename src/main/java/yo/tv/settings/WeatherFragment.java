/*
 * Shows a two-row leanback guided-step menu of weather providers, one row for current weather and
 * one for the forecast. Both rows are kept in fields, so onStart can rewrite their descriptions
 * when the menu comes back. A click pushes the matching provider list on the same fragment
 * manager.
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

import app.weather.WeatherManager;

import yo.app.R;

/**
 * Weather settings menu: id 1 opens the current weather provider list, id 2 the forecast
 * provider list. Each row shows the provider that will actually be used.
 */
public class WeatherFragment extends GuidedStepFragment {
    /**
     * Set in onCreateActions, which the guided-step fragment runs while it is created, before
     * onStart reads these fields.
     */
    private GuidedAction currentItem;
    private GuidedAction forecastItem;

    /**
     * Only forwards to WeatherManager's provider name lookup.
     */
    public static String formatProviderName(String providerId) {
        return WeatherManager.getProviderName(providerId);
    }

    private static String getProviderText(String requestId) {
        // The requested id ("current" or "forecast") is first resolved to the provider
        // WeatherManager will use, then turned into that provider's name.
        return formatProviderName(WeatherManager.resolveProviderId(requestId));
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = ErrorStrings.get("Weather");
        String breadcrumb = getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        currentItem = new GuidedAction.Builder(getActivity())
                .id(1)
                .title(ErrorStrings.get("Current weather"))
                .description(getProviderText("current"))
                .build();
        actions.add(currentItem);
        forecastItem = new GuidedAction.Builder(getActivity())
                .id(2)
                .title(ErrorStrings.get("Weather forecast"))
                .description(getProviderText("forecast"))
                .build();
        actions.add(forecastItem);
        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A sub-screen may have changed a provider.
        currentItem.setDescription(getProviderText("current"));
        // notifyActionChanged takes the row position, not the action id: row 0 holds id 1 and row
        // 1 holds id 2.
        notifyActionChanged(0);
        forecastItem.setDescription(getProviderText("forecast"));
        notifyActionChanged(1);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Any other id pushes nothing; the click still reaches the base class.
        switch ((int) action.getId()) {
            case 1:
                GuidedStepFragment.add(getFragmentManager(), new LocationsFragment());
                break;
            case 2:
                GuidedStepFragment.add(getFragmentManager(), new ForecastFragment());
                break;
        }
        super.onGuidedActionClicked(action);
    }
}
