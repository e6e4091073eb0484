/*
 * Builds the root menu of the TV settings screen, with rows for daydream, units, weather providers
 * and sound. Each row shows a summary of its current value as its description. A click is
 * dispatched by action id, either to open the system daydream settings or to push a sub-screen.
 * onStart refreshes the descriptions so that changes made in sub-screens show on return.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.mp.Logger;
import lib.android.system.settings.LocationSettingsNavigator;
import lib.android.util.StringUtil;

import rs.lib.mp.Flags;
import rs.lib.mp.ExceptionUtil;
import rs.lib.mp.locale.ErrorStrings;

import app.weather.WeatherManager;

import yo.app.R;
import yo.app.UnitsHelper;
import yo.host.settings.DebugConfig;
import yo.host.settings.PurchaseConfig;
import yo.host.prefs.SoundPrefs;

@SuppressLint("NewApi")
public class SettingsFragment extends GuidedStepFragment {
    private GuidedAction daydreamItem;
    private GuidedAction unitsItem;
    private GuidedAction soundItem;
	private GuidedAction weatherItem;

	private String getVolumeText() {
        // The stored volume is a 0 to 1 fraction shown as a truncated percentage; for example,
        // 0.555 becomes 55%.
        return (int)(SoundPrefs.getVolume() * 100) + "%";
    }

    private String getWeatherText()
    {
        String current = WeatherManager.resolveProviderId("current");
        String forecast = WeatherManager.resolveProviderId("forecast");

        // The resolved current and forecast providers are shown together as "current / forecast".
        String text = WeatherFragment.formatProviderName(current) + " / " + WeatherFragment.formatProviderName(forecast);
        return  text;
    }

    private String getUnitsText() {
        return UnitsHelper.getSummary();
    }

    private void openDaydreamSettings() {
        try {
            Intent settingsIntent = new Intent(Intent.ACTION_MAIN);
            // Opens the daydream activity of the TV system settings app by its explicit class
            // name.
            settingsIntent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
            getActivity().startActivity(settingsIntent);
			LocationSettingsNavigator.onIntentStarted(getActivity(), settingsIntent);
        }
        catch (ActivityNotFoundException e) {
            Logger.warn("TV Daydream activity not found");
            Toast.makeText(getActivity(), ErrorStrings.get("Error"), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            Logger.error("TV Daydream activity crashed", e + ", trace...\n" + ExceptionUtil.format(e));
            GuidedStepFragment.add(getFragmentManager(), new DaydreamFragment());
        }
    }

	private void onLocationsSelected() {
		Logger.info("onLocations()");
	}

	private void showSoundFragment() {
        GuidedStepFragment.add(getFragmentManager(), new SoundFragment());
    }

	private void showUnitsFragment()
	{
		GuidedStepFragment.add(getFragmentManager(), new UnitsMenuFragment());
	}

    private void showWeatherFragment() {
        GuidedStepFragment.add(getFragmentManager(), new WeatherFragment());
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = ErrorStrings.get("Options");
        // If the lookup returns "Options" unchanged, the title shows "Settings" instead.
        if (title.equals("Options")) {
            title = "Settings";
        }
		String breadcrumb = getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
            long id = action.getId();
            // The ids match those given in onCreateActions: 1 daydream, 2 units, 3 sound, 5
            // weather; id 4 only logs.
            switch ((int)id) {
                case 1:
                    openDaydreamSettings();
                    break;
                case 2:
                    showUnitsFragment();
                    break;
                case 3:
                    showSoundFragment();
                    break;
                case 4:
                    onLocationsSelected();
                    break;
                case 5:
                    showWeatherFragment();
                    break;

            }
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // unitsItem is always built in onCreateActions; weatherItem and soundItem are checked for
        // null before their descriptions are refreshed.
        unitsItem.setDescription(getUnitsText());
        if (weatherItem != null) {
        	weatherItem.setDescription(getWeatherText());
		}
		if (soundItem != null) {
            soundItem.setDescription(getVolumeText());
		}
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// The daydream row is left out for Amazon store builds and for TV builds on devices whose
		// manufacturer is Amazon.
		if (PurchaseConfig.store != DebugConfig.StoreVendor.AMAZON && (!Flags.isTv || !StringUtil.areEqual(Build.MANUFACTURER, "Amazon"))) {
            daydreamItem = new GuidedAction.Builder(getActivity())
                    .id(1)
                    .title(ErrorStrings.get("Daydream"))
                    .description(ErrorStrings.get("Set As Daydream"))
                    .build()
            ;
            actions.add(daydreamItem);
        }

        String unitsText = getUnitsText();
        unitsItem = new GuidedAction.Builder(getActivity())
                .id(2)
                .title(ErrorStrings.get("Units"))
                .description(unitsText)
                .build();
        actions.add(unitsItem);

		String weatherText = getWeatherText();
		// The weather row comes before sound although its id is 5, because list order follows the
		// order of adding, not the id.
		weatherItem = new GuidedAction.Builder(getActivity())
				.id(5)
				.title(ErrorStrings.get("Weather"))
				.description(weatherText)
				.build()
		;
		actions.add(weatherItem);

		String soundText = getVolumeText();
        soundItem = new GuidedAction.Builder(getActivity())
                .id(3)
                .title(ErrorStrings.get("Sound"))
                .description(soundText)
                .build();
        actions.add(soundItem);

		super.onCreateActions(actions, savedInstanceState);
    }
}
