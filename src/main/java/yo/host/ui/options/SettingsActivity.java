/*
 * Shows the settings list as a fragment in a page with a toolbar. The activity sets the layout,
 * the up button and the title. The fragment builds the entries, some from the XML resource and the
 * sound and action entries in code, and handles their changes and clicks. The units, sound and
 * shake entries are not persisted by the preference library: each is seeded from its own store
 * when the list is built and written back in onPreferenceChange. Each action entry carries its
 * number in its key, which onPreferenceClick parses back to use as the page's result before
 * closing.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import n.e.host.HostActivity;
import rs.lib.mp.locale.ErrorStrings;
import rs.lib.mp.units.UnitManager;
import yo.app.R;
import yo.host.model.prefs.GeneralPrefs;
import yo.host.Host;
import yo.host.prefs.HostPrefs;
import yo.host.prefs.SoundPrefs;
import yo.lib.model.repository.Options;

/**
 * The settings root opened from the main menu: entries leading to the weather, notification,
 * widget and alarm screens, the unit system, the sound volume and the shake gesture; and the
 * actions the main screen carries out for it (it reads them as this page's result code: 11 report
 * the weather, 7 live wallpaper, 10 rate, 5 support mail, 1 full version).
 */
public class SettingsActivity extends HostActivity<SettingsActivity.SettingsFragment> {
    /** Created once the host has loaded (the page may be restored before it has). */
    public SettingsActivity() {
        super(Host.getInstance().workDelegate, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        // The layout must be set first, because the toolbar is looked up in it;
        // getSupportActionBar() is non-null only after setSupportActionBar.
        setContentView(R.layout.settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(ErrorStrings.get("Options"));
    }

    @Override
    protected SettingsFragment doCreateFragment(Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes the page without calling setResult, so the result stays RESULT_CANCELED (0),
        // which matches none of the action codes.
        finish();
        return true;
    }

    /**
     * The list of entries. Units and shake write straight to their stores.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The weather, notifications, widgets, alarm, units and shake_enabled entries come
            // from this resource; findPreference returns null for a key missing there, so the
            // calls below would throw.
            setPreferencesFromResource(R.xml.settings, rootKey);
            findPreference("weather").setTitle(ErrorStrings.get("Weather"));
            findPreference("notifications").setTitle(ErrorStrings.get("Notifications"));
            findPreference("widgets").setTitle(ErrorStrings.get("Widgets"));
            findPreference("alarm").setTitle(ErrorStrings.get("Alarm Clock"));

            ListPreference units = (ListPreference) findPreference("units");
            units.setTitle(ErrorStrings.get("Units"));
            units.setEntries(new CharSequence[]{ErrorStrings.get("Metric"), ErrorStrings.get("US"), ErrorStrings.get("UK")});
            units.setEntryValues(new CharSequence[]{"metric", "us", "uk"});
            // Not persistent: the value is seeded from UnitManager and written back only through
            // onPreferenceChange.
            units.setPersistent(false);
            units.setValue(UnitManager.getInstance().getCurrentSystem().getId());
            // Must follow setValue, since the summary is the label for the current value: "us" is
            // entry index 1, the translated "US".
            units.setSummary(units.getEntry());
            units.setOnPreferenceChangeListener(this);

            SwitchPreferenceCompat shake = (SwitchPreferenceCompat) findPreference("shake_enabled");
            shake.setTitle(ErrorStrings.get("Shake to change landscape"));
            shake.setPersistent(false);
            shake.setChecked(GeneralPrefs.isShakeEnabled());
            shake.setOnPreferenceChangeListener(this);

            PreferenceScreen screen = getPreferenceScreen();
            SeekBarPreference sound = new SeekBarPreference(screen.getContext());
            sound.setKey("sound");
            sound.setTitle(ErrorStrings.get("Sound"));
            sound.setPersistent(false);
            sound.setMax(100);
            // The volume is kept as a fraction and shown as 0..100, so 0.375 becomes 37.5, which
            // rounds to 38.
            sound.setValue(Math.round(SoundPrefs.getVolume() * 100));
            sound.setOnPreferenceChangeListener(this);
            screen.addPreference(sound);

            // These entries go after the resource entries in this order, and each number is both
            // its key suffix and its result code.
            addAction(screen, 11, ErrorStrings.get("Fix Weather"));
            addAction(screen, 7, ErrorStrings.get("Wallpaper"));
            addAction(screen, 10, ErrorStrings.get("Rate YoWindow"));
            addAction(screen, 5, ErrorStrings.get("Problem?"));
            // The full-version entry is added only for free users.
            if (Host.getInstance().getModel().getUnlimitedAccessManager().isFree()) {
                addAction(screen, 1, ErrorStrings.get("Get Full Version"));
            }
        }

        private void addAction(PreferenceScreen screen, int action, String title) {
            Preference preference = new Preference(screen.getContext());
            preference.setKey("action_" + action);
            preference.setTitle(title);
            preference.setOnPreferenceClickListener(this);
            screen.addPreference(preference);
        }

        /**
         * An action entry closes the page with the action as its result code.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Strips the prefix, so "action_10" gives 10; only entries made by addAction get this
            // listener, so every key reaching here has the prefix.
            int action = Integer.parseInt(preference.getKey().substring("action_".length()));
            // The result has to be set before finish() for the calling screen to receive it.
            requireActivity().setResult(action);
            requireActivity().finish();
            return true;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Each handled key returns true so the library accepts the new value; an unknown key
            // returns false, which rejects the change.
            if ("units".equals(preference.getKey())) {
                ListPreference units = (ListPreference) preference;
                // newValue is one of the entry values "metric", "us" or "uk".
                UnitManager.selectSystem((String) newValue);
                // The options store writes the selected unit system when it saves.
                Options options = Options.getWrite();
                options.enableModifications();
                options.invalidate();
                options.disableModifications();
                Host.getInstance().getWidgetController().refresh();
                // The library does not refresh the summary, so value and summary are set here from
                // the new entry.
                units.setValue((String) newValue);
                units.setSummary(units.getEntry());
                return true;
            }
            if ("sound".equals(preference.getKey())) {
                // Converts the slider's 0..100 integer back to a fraction: 37 becomes 0.37.
                SoundPrefs.setVolume((Integer) newValue / 100f);
                return true;
            }
            if ("shake_enabled".equals(preference.getKey())) {
                // Written straight to HostPrefs because the switch itself does not persist.
                HostPrefs.putBoolean("shake_enabled", (Boolean) newValue);
                // The running app re-reads the shake switch on an options change.
                Options.getWrite().invalidate();
                return true;
            }
            return false;
        }
    }
}
