/*
 * Builds the wallpaper settings screen in code: the activity supplies the toolbar layout and a
 * fragment holding six switches and a sound slider. No row is persistent, so each starts from the
 * value read from WallpaperSettings or InspectorSettings when the screen is built, and one shared
 * onPreferenceChange handler writes every change straight back. Up navigation simply finishes the
 * activity.
 */
package yo.wallpaper.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import n.e.host.HostActivity;
import rs.lib.mp.locale.ErrorStrings;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.options.BasePreferenceFragment;

/**
 * The live wallpaper's settings, opened from the wallpaper picker (the wallpaper's
 * settingsActivity). It waits for the host to load, as the picker may start it in a fresh process.
 * Each row shows its stored value and writes a change at once; the running wallpaper reads them
 * from the options.
 */
public class WallpaperSettingsActivity extends HostActivity<WallpaperSettingsActivity.SettingsFragment> {
    public WallpaperSettingsActivity() {
        super(Host.getInstance().workDelegate, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        // The layout set here must contain the toolbar looked up next.
        setContentView(R.layout.settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null only after setSupportActionBar, so these two calls must
        // stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(ErrorStrings.get("Wallpaper"));
    }

    @Override
    protected SettingsFragment doCreateFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen and returns to whatever opened it.
        finish();
        return true;
    }

    /**
     * One switch per wallpaper option and the sound volume (0 to 100).
     */
    public static class SettingsFragment extends BasePreferenceFragment {
        @Override
        protected void onPreferencesCreated(Bundle savedInstanceState) {
            Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            // Each key here must match a branch in onPreferenceChange, or a change to that switch
            // is accepted but never stored.
            screen.addPreference(createSwitch(context, "parallax", ErrorStrings.get("Parallax effect"), WallpaperSettings.isParallaxEnabled()));
            screen.addPreference(createSwitch(context, "centered", ErrorStrings.get("Centered"), WallpaperSettings.isCentered()));
            screen.addPreference(createSwitch(context, "fullScreen", ErrorStrings.get("Full screen"), WallpaperSettings.isFullScreen()));
            screen.addPreference(createSwitch(context, "inspector", ErrorStrings.get("Show weather"), InspectorSettings.isInspectorVisible()));
            screen.addPreference(createSwitch(context, "darkGlass", ErrorStrings.get("Dark glass"), WallpaperSettings.isDarkGlass()));
            screen.addPreference(createSwitch(context, "darkStatusBar", ErrorStrings.get("Dark status bar background"), WallpaperSettings.isDarkStatusBarBackground()));

            SeekBarPreference sound = new SeekBarPreference(context);
            sound.setKey("sound");
            sound.setTitle(ErrorStrings.get("Sound"));
            // Not persistent, so the preference library stores nothing itself and
            // WallpaperSettings alone holds the volume.
            sound.setPersistent(false);
            sound.setMax(100);
            // The stored volume is a fraction from 0 to 1 shown as 0 to 100: e.g. 0.35 shows as
            // 35.
            sound.setValue(Math.round(WallpaperSettings.getVolume() * 100));
            sound.setOnPreferenceChangeListener(this);
            screen.addPreference(sound);
            setPreferenceScreen(screen);
        }

        /**
         * Each switch shares the fragment's change handler and keeps no value of its own.
         */
        private SwitchPreferenceCompat createSwitch(Context context, String key, String title, boolean checked) {
            SwitchPreferenceCompat preference = new SwitchPreferenceCompat(context);
            preference.setKey(key);
            preference.setPersistent(false);
            preference.setTitle(title);
            preference.setChecked(checked);
            preference.setOnPreferenceChangeListener(this);
            return preference;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            if ("sound".equals(key)) {
                // The slider sends an Integer; dividing by 100f turns e.g. 35 back into 0.35.
                WallpaperSettings.setVolume((Integer) newValue / 100f);
                return true;
            }
            // Every key other than sound belongs to a switch, whose new value is a Boolean.
            boolean value = (Boolean) newValue;
            if ("parallax".equals(key)) {
                WallpaperSettings.setParallaxEnabled(value);
            } else if ("centered".equals(key)) {
                WallpaperSettings.setCentered(value);
            } else if ("fullScreen".equals(key)) {
                WallpaperSettings.setShiftEnabled(value);
            } else if ("inspector".equals(key)) {
                InspectorSettings.setInspectorVisible(value);
            } else if ("darkGlass".equals(key)) {
                WallpaperSettings.setDarkGlass(value);
            } else if ("darkStatusBar".equals(key)) {
                WallpaperSettings.setDarkStatusBarBackground(value);
            }
            // Returning true lets the row show its new state; an unknown key is accepted with
            // nothing stored.
            return true;
        }
    }
}
