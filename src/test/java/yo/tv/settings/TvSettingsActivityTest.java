/*
 * Walks TvSettingsActivity's leanback guided steps through Robolectric, clicking actions by id as
 * the remote would, then checks the preferences, options and provider choices that result. Three
 * helpers share the activity field. step flushes pending fragment transactions and idles before
 * reading the current guided step; open clicks an action on it and returns the step that follows;
 * back pops the back stack and idles. Tests that wait on the weather server poll with idle rounds
 * and short real sleeps.
 */
package yo.tv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.db.DatabaseHolder;
import app.weather.WeatherManager;
import appserver.AppServerRule;
import lib.android.Platform;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.units.UnitManager;
import yo.host.prefs.SoundPrefs;
import yo.lib.model.repository.Options;
import yo.host.TestYoWindowApplication;
import yo.host.Host;
import yo.lib.mp.model.location.Location2;

/**
 * TV settings as the user goes through them (the root menu is added once the host has loaded):
 * sound volume, units, the current-weather provider with each provider's live weather in its row,
 * the forecast provider, and the daydream row that opens the TV's daydream settings; then the
 * branches: Foreca nowcasting asks to take the forecast from Foreca too, a TV without the daydream
 * settings gets an error and an Amazon TV has no daydream row. Robolectric's
 * Activity.onBackPressed only finishes, so leaving a plain step is played as the platform does it:
 * popping the back stack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvSettingsActivityTest {
    @Rule
    public final AppServerRule server = new AppServerRule();
    private ActivityController<TvSettingsActivity> controller;
    private TvSettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(TvSettingsActivity.class).setup();
        // The activity is set up before the host has loaded, so the load is awaited and the looper
        // idled; the root menu is then in place when a test first calls step.
        TestYoWindowApplication.awaitHostLoad();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private GuidedStepFragment step() {
        // A click may commit a fragment transaction or post work. Without both the flush and the
        // idle, getCurrentGuidedStepFragment could still return the previous step.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
    }

    private GuidedStepFragment open(long actionId) {
        GuidedStepFragment current = step();
        current.onGuidedActionClicked(current.findActionById(actionId));
        // If the click opened nothing, this returns the same step.
        return step();
    }

    private void back() {
        // The pop runs synchronously, then the idle lets work posted by the step being left run
        // before the caller checks.
        activity.getFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsMenuShowsValuesAndOpensSoundStep() throws Exception {
        GuidedStepFragment root = step();
        assertTrue(String.valueOf(root), root instanceof SettingsFragment);
        GuidedAction sound = root.findActionById(3);
        // The sound row shows the volume as a whole percentage truncated by the int cast: a volume
        // of 0.655 reads 65%.
        assertEquals((int) (SoundPrefs.getVolume() * 100) + "%", String.valueOf(sound.getDescription()));
        // Ids 2 and 5 are the units and weather rows that later tests open.
        assertTrue(root.findActionById(2) != null && root.findActionById(5) != null);

        GuidedStepFragment soundStep = open(3);
        assertTrue(soundStep instanceof SoundFragment);
        // Action id 7 on the sound step sets the volume to 0.7, which the root row shows as 70%
        // once the step is left.
        soundStep.onGuidedActionClicked(soundStep.findActionById(7));
        assertEquals(0.7f, SoundPrefs.getVolume(), 0.001f);
        back();
        assertEquals("70%", String.valueOf(root.findActionById(3).getDescription()));
    }

    @Test
    public void unitChoiceSwitchesToCustomUnits() {
        GuidedStepFragment root = step();
        assertTrue(open(2) instanceof UnitsMenuFragment);
        // Row 0 is the temperature; the unit not in use now is picked.
        GuidedStepFragment units = open(0);
        assertTrue(units instanceof UnitsFragment);
        // If the temperature unit is c, f is picked, otherwise c, so the click changes the unit in
        // either case.
        String other = "c".equals(UnitManager.getCurrentSystem().getUnit("temperature")) ? "f" : "c";
        for (GuidedAction action : units.getActions()) {
            // Actions are matched by title, which is the unit's display name from UnitManager.
            if (UnitManager.getName(other).equals(String.valueOf(action.getTitle()))) {
                units.onGuidedActionClicked(action);
            }
        }
        back();

        // Changing one unit moves the current system away from a preset to the custom one.
        assertEquals("custom", UnitManager.getCurrentSystem().getId());
        assertEquals(other, UnitManager.getCurrentSystem().getUnit("temperature"));
        // The choice is written into the options the app saves.
        shadowOf(Looper.getMainLooper()).idle();
        // The saved options hold the unit system as JSON; the check looks for the selected key
        // with the value custom inside it.
        assertTrue(String.valueOf(Options.getRead().getJson().opt("unitSystem")).contains("\"selected\":\"custom\""));
        back();
        assertTrue(String.valueOf(root.findActionById(2).getDescription()).startsWith(UnitManager.getSymbol(other)));
    }

    @Test
    public void currentWeatherProvidersShowLiveWeatherAndTheChoiceIsSaved() throws Exception {
        // The home weather as a screen shows it.
        Location2 shown = new Location2(Host.getInstance().getModel().getLocationManager(), "home");
        // This home location is the one whose weather loads as a shown screen's would; it later
        // shows whether leaving the settings reloads the weather from the new provider.
        shown.select("#home");
        assertTrue(open(5) instanceof WeatherFragment);
        GuidedStepFragment providers = open(1);
        assertTrue(providers instanceof LocationsFragment);
        // Each provider's current weather comes from the weather server into its row.
        boolean previewed = false;
        // Up to 300 rounds of idle plus 20 ms, about six seconds. A row counts as previewed once
        // its description holds any digit.
        for (int i = 0; i < 300 && !previewed; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            for (GuidedAction row : providers.getActions()) {
                previewed |= row.getDescription() != null && row.getDescription().toString().matches(".*\\d.*");
            }
        }
        assertTrue("a provider row shows its temperature", previewed);
        // Waits without a limit for the home weather's first record, so the provider check below
        // starts from a loaded record.
        while (shown.weather.current.getRecord() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        List<GuidedAction> rows = providers.getActions();
        GuidedAction last = rows.get(rows.size() - 1);
        providers.onGuidedActionClicked(last);
        // The activity's own onBackPressed runs here. The nowcasting test shows it can stop to ask
        // before leaving the step.
        activity.onBackPressed();
        String chosen = WeatherManager.getProviderId("current");
        assertNotEquals(null, chosen);
        // The clicked row's title starts with the provider's name, which ties the stored id to
        // that row.
        assertTrue(String.valueOf(last.getTitle()), String.valueOf(last.getTitle()).startsWith(WeatherManager.getProviderName(chosen)));
        // Leaving the settings reloads the shown weather from the chosen provider.
        back();
        // Polls up to 300 rounds until a record exists and comes from the chosen provider.
        for (int i = 0; i < 300 && (shown.weather.current.getRecord() == null || !chosen.equals(shown.weather.current.getRecord().getProviderId())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(chosen, shown.weather.current.getRecord().getProviderId());
    }

    @Test
    public void forecastProviderChoiceIsSavedAndShownInTheMenu() throws Exception {
        GuidedStepFragment root = step();
        open(5);
        GuidedStepFragment forecast = open(2);
        assertTrue(forecast instanceof ForecastFragment);
        List<GuidedAction> rows = forecast.getActions();
        GuidedAction last = rows.get(rows.size() - 1);
        forecast.onGuidedActionClicked(last);
        back();

        String chosen = WeatherManager.getProviderId("forecast");
        assertNotEquals(null, chosen);
        // The options are saved with the choice, for the next start.
        String stored = "";
        // The options row may be written after the click, so the stored JSON is polled up to 100
        // rounds of about 20 ms until it holds the chosen id.
        for (int i = 0; i < 100 && !stored.contains(chosen); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            stored = DatabaseHolder.INSTANCE.getDatabase().getJsonMapQueries().get("options").executeAsOne().getValue();
        }
        assertTrue(stored, stored.contains("\"forecastProviderId\":\"" + chosen + "\""));
        back();
        // The weather row's description ends with the forecast provider's formatted name, after a
        // slash.
        assertTrue(String.valueOf(root.findActionById(5).getDescription()).endsWith(" / " + WeatherFragment.formatProviderName(chosen)));
    }

    @Test
    public void daydreamRowOpensTheTvDaydreamSettings() {
        GuidedStepFragment root = step();
        // Action id 1 is the daydream row.
        root.onGuidedActionClicked(root.findActionById(1));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.tv.settings.device.display.daydream.DaydreamActivity", started.getComponent().getClassName());
        // Opening the daydream settings leaves the settings activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void amazonTvHasNoDaydreamRow() {
        // An Amazon-made TV, as the app reads the device at its start.
        ShadowBuild.setManufacturer("Amazon");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // The manufacturer and the TV UI mode are set before Platform.init reads them. A fresh
        // activity is then built, so its root menu is made with the Amazon profile.
        Platform.init(app);
        activity = Robolectric.setupActivity(TvSettingsActivity.class);
        // No action with id 1 means the daydream row is left out.
        assertNull(step().findActionById(1));
    }

    @Test
    public void nowcastingAsksToTakeTheForecastFromForecaToo() {
        open(5);
        GuidedStepFragment providers = open(1);
        // Row 2 is Foreca nowcasting; the forecast is not from Foreca yet, so back asks first.
        providers.onGuidedActionClicked(providers.findActionById(2));
        // Back from the providers step raises a confirmation dialog instead of finishing the
        // activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Accepting sets the forecast provider to foreca alongside foreca-nowcasting for current
        // weather, and the weather menu becomes the current step again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("foreca", WeatherManager.getProviderId("forecast"));
        assertEquals("foreca-nowcasting", WeatherManager.getProviderId("current"));
        assertTrue(step() instanceof WeatherFragment);
    }

    @Test
    public void daydreamRowOnATvWithoutDaydreamSettingsShowsAnError() {
        // With checkActivities on, starting an activity that nothing installed resolves throws, so
        // the daydream intent fails and the settings show the error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        GuidedStepFragment root = step();
        root.onGuidedActionClicked(root.findActionById(1));
        assertEquals(ErrorStrings.get("Error"), ShadowToast.getTextOfLatestToast());
        // After the error, the root menu stays the current step.
        assertTrue(step() instanceof SettingsFragment);
    }
}
