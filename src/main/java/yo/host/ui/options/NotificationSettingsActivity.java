/*
 * Shows the notification settings in a preference fragment whose value rows are not persisted by
 * the preference library. Each change is written into the "notification" child of the options
 * JSON, and the rows are read back through ForecastSupport by an action run later through
 * runLater. The fragment builds its screen in code, refreshes once at creation, and on each resume
 * checks whether Android blocks the app's notifications, which decides the row that opens the
 * system settings. The activity only hosts the fragment and closes on Up.
 */
package yo.host.ui.options;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import org.json.JSONObject;

import lib.android.json.JsonUtil;
import lib.android.system.settings.LocationSettingsNavigator;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.locale.ErrorStrings;
import yo.app.R;
import yo.host.prefs.ForecastSupport;
import yo.lib.model.repository.Options;

/**
 * The notification settings: the temperature notification, its status bar icon, temperature leap
 * warnings and the notification theme, kept under "notification" in the options (read back by
 * ForecastSupport). When Android blocks the app's notifications, a row says so and opens the
 * system settings.
 */
public class NotificationSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(ErrorStrings.get("Notifications"));
        // Added only on a fresh start: after recreation the fragment manager restores it, and
        // replacing it again would throw away the restored fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes the screen.
        finish();
        return true;
    }

    /**
     * The preference list. Changes are written to the options at once; the rows are refreshed on
     * the main thread afterwards.
     */
    public static class SettingsFragment extends BasePreferenceFragment {
        /**
         * The switch keys double as the names of the booleans under "notification", since
         * onPreferenceChange writes each value under the preference's key; the theme is stored as
         * a string.
         */
        private static final String KEY_BLOCKED = "blocked";
        private static final String KEY_ENABLED = "enabled";
        private static final String KEY_VISIBLE = "visible";
        private static final String KEY_TEMPERATURE_LEAP = "temperatureLeap";
        private static final String KEY_THEME = "theme";

        @Override
        protected void onPreferencesCreated(Bundle savedInstanceState) {
            Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

            // Always added; it stays visible until applyText, after resume, hides it or sets its
            // summary.
            Preference blocked = new Preference(context);
            blocked.setKey(KEY_BLOCKED);
            blocked.setTitle(ErrorStrings.get("Notifications are disabled"));
            blocked.setOnPreferenceClickListener(this);
            screen.addPreference(blocked);

            screen.addPreference(createSwitch(context, KEY_ENABLED, ErrorStrings.get("Temperature notification")));
            screen.addPreference(createSwitch(context, KEY_VISIBLE, ErrorStrings.get("Show in status bar")));
            screen.addPreference(createSwitch(context, KEY_TEMPERATURE_LEAP, ErrorStrings.get("Temperature leap")));

            ListPreference theme = new ListPreference(context);
            theme.setKey(KEY_THEME);
            // Not persistent: the value lives in the options, and refresh sets it.
            theme.setPersistent(false);
            theme.setTitle(ErrorStrings.get("Theme"));
            theme.setDialogTitle(ErrorStrings.get("Theme"));
            theme.setEntries(new CharSequence[]{ErrorStrings.get("Day"), ErrorStrings.get("Night"), ErrorStrings.get("System")});
            // The entry values are the stored theme ids; refresh shows the entry matching the
            // stored id, and an id matching none leaves the summary empty.
            theme.setEntryValues(new CharSequence[]{"day", "night", "system"});
            theme.setOnPreferenceChangeListener(this);
            screen.addPreference(theme);

            setPreferenceScreen(screen);
            // Fills the rows right after the screen is set, since findPreference finds nothing
            // before.
            refresh();
        }

        private SwitchPreferenceCompat createSwitch(Context context, String key, String title) {
            SwitchPreferenceCompat preference = new SwitchPreferenceCompat(context);
            preference.setKey(key);
            preference.setPersistent(false);
            preference.setTitle(title);
            preference.setOnPreferenceChangeListener(this);
            return preference;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Before the screen is built, there is nothing to update.
            if (getPreferenceScreen() == null) {
                return;
            }
            // Null hides the row; the check runs on every resume, so coming back from the system
            // settings updates it.
            String text = ForecastSupport.isNotificationBlocked() ? ErrorStrings.get("Tap to open the system settings") : null;
            // Applied later through runLater, not now.
            PlatformKt.getPlatformFactoryAlt().runLater(new NotificationStringAction(this, text));
        }

        /**
         * Shows the blocked-notifications row with text as its summary; null hides the row.
         */
        public final void applyText(String text) {
            Preference blocked = findPreference(KEY_BLOCKED);
            if (blocked == null) {
                return;
            }
            blocked.setVisible(text != null);
            blocked.setSummary(text);
        }

        /**
         * Reads the rows back from the options. The icon and leap rows follow the notification
         * switch.
         */
        public final void refresh() {
            SwitchPreferenceCompat enabled = findPreference(KEY_ENABLED);
            // A missing row means the screen is not built yet.
            if (enabled == null) {
                return;
            }
            // The icon, leap and theme rows are enabled only while the notification is on.
            boolean isEnabled = ForecastSupport.isEnabled();
            enabled.setChecked(isEnabled);
            SwitchPreferenceCompat visible = findPreference(KEY_VISIBLE);
            visible.setChecked(ForecastSupport.isShown());
            visible.setEnabled(isEnabled);
            SwitchPreferenceCompat leap = findPreference(KEY_TEMPERATURE_LEAP);
            leap.setChecked(ForecastSupport.isTemperatureLeapEnabled());
            leap.setEnabled(isEnabled);
            ListPreference theme = findPreference(KEY_THEME);
            theme.setValue(ForecastSupport.getThemeId());
            theme.setSummary(theme.getEntry());
            theme.setEnabled(isEnabled);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The write goes between enableModifications and disableModifications, with invalidate
            // called before modifications are turned off again.
            Options options = Options.getWrite();
            options.enableModifications();
            JSONObject json = JsonUtil.getChild(options.getJson(), "notification", true);
            // Only the theme row carries a string; every other row with this listener is a switch,
            // so newValue is a Boolean.
            if (KEY_THEME.equals(preference.getKey())) {
                JsonUtil.setString(json, KEY_THEME, (String) newValue);
            } else {
                JsonUtil.setBoolean(json, preference.getKey(), (Boolean) newValue);
            }
            options.invalidate();
            options.disableModifications();
            // Returning true lets the preference take the new value now; the rows, with their
            // enabled state, are re-read from the options later.
            PlatformKt.getPlatformFactoryAlt().runLater(new NotificationRefreshAction(this));
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Only the blocked row has this click listener.
            if (KEY_BLOCKED.equals(preference.getKey())) {
                LocationSettingsNavigator.openNotificationSettings(requireActivity());
                return true;
            }
            return false;
        }
    }
}
