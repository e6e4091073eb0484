package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import appserver.AppServerRule;
import rs.lib.mp.units.UnitManager;
import yo.activity.GlThreadPlayer;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.model.prefs.GeneralPrefs;
import yo.host.prefs.SoundPrefs;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.TestYoWindowApplication;

/**
 * The settings root, opened from the main screen's overflow menu: its entries open the weather,
 * notification, widget and alarm screens; the unit system, the shake gesture and the sound volume
 * are saved where the app reads them, and the running main screen follows the shake switch; an
 * action entry (rate) closes the page with the action code the main screen reads from its result.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    private static String target(Preference preference, SettingsActivity activity) {
        preference.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** Whether the main screen watches the accelerometer for shakes (beside its parallax). */
    private static boolean shakeWatched(SensorManager sensors, MainFragment fragment) {
        return shadowOf(sensors).getListeners().stream().anyMatch(l -> l != fragment.getApp().getLocationSettings());
    }

    @Test
    public void overflowSettingsOpensTheScreensAndSavesPrefs() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestYoWindowApplication.awaitHostLoad();
        MainFragment fragment = (MainFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.dock);
        assertTrue(new GlThreadPlayer(main.get().getWindow().getDecorView()).drawUntil(600, fragment::isAppReady));
        assertTrue(shakeWatched(sensors, fragment));
        fragment.openOptionsActivity();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        TestYoWindowApplication.awaitHostLoad();
        SettingsActivity activity = controller.get();
        SettingsActivity.SettingsFragment settings = (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(WeatherSettingsActivity.class.getName(), target(settings.findPreference("weather"), activity));
        assertEquals(NotificationSettingsActivity.class.getName(), target(settings.findPreference("notifications"), activity));
        assertEquals(WidgetSettingsActivity.class.getName(), target(settings.findPreference("widgets"), activity));
        assertEquals(AlarmListActivity.class.getName(), target(settings.findPreference("alarm"), activity));

        SwitchPreferenceCompat shake = settings.findPreference("shake_enabled");
        assertTrue(shake.callChangeListener(false));
        assertFalse(GeneralPrefs.isShakeEnabled());
        // The running main screen stops watching for shakes.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shakeWatched(sensors, fragment));

        ListPreference units = settings.findPreference("units");
        assertTrue(units.callChangeListener("us"));
        assertEquals("us", UnitManager.getInstance().getCurrentSystem().getId());
        assertEquals("us", units.getValue());

        SeekBarPreference sound = settings.findPreference("sound");
        assertTrue(sound.callChangeListener(30));
        assertEquals(0.3f, SoundPrefs.getVolume(), 0.001f);

        // An action entry closes the page with the action the main screen carries out (10: rate).
        settings.findPreference("action_10").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(10, shadowOf(activity).getResultCode());
    }

    @Test
    public void pageRestoredBeforeTheHostLoadsShowsOnceItHas() throws Exception {
        // Android may bring the page back in a new process, before the host has loaded.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestYoWindowApplication.awaitHostLoad();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SettingsActivity.SettingsFragment settings = (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(settings);
        assertEquals(WeatherSettingsActivity.class.getName(), target(settings.findPreference("weather"), activity));
    }
}
