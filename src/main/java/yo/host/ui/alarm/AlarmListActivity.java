/*
 * Hosts the alarm list fragment under a toolbar whose navigation button acts as back. On creation
 * it sets the title and the list subtitle from localized strings, and while the launch count is 1
 * it inserts one disabled default alarm into the alarm store. start() is how other screens open
 * it.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import n.e.host.HostActivity;

import rs.lib.mp.locale.ErrorStrings;

import yo.alarm.AlarmStore;
import yo.alarm.lib.AlarmListFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.settings.prefs.LaunchPrefs;

public class AlarmListActivity extends HostActivity {

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes Android reuse an instance already in the task and close the
     * activities above it, instead of stacking a second list.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, AlarmListActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public AlarmListActivity() {
        super(Host.getInstance().workDelegate, R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.alarms_list);
        setTitle("YoWindow " + ErrorStrings.get("Alarm Clock"));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        // The colour has alpha 00, so the toolbar background is fully transparent.
        toolbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ffffff")));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The subtitle goes to a static method of the fragment class, not to a fragment instance.
        AlarmListFragment.setSubtitle(ErrorStrings.get("Wake up to the sounds of YoWindow"));
        // Runs on every creation of this activity while LaunchPrefs reports a launch count of
        // exactly 1; other counts add nothing.
        if (LaunchPrefs.getLaunchCount() == 1) {
            addDefaultAlarm();
        }
    }

    @Override
    protected Fragment doCreateFragment(Bundle savedInstanceState) {
        return new AlarmListFragment();
    }

    private void onNavigationClicked (View view) {
        onBackPressed();
    }

    /**
     * Builds one alarm row: 8:00, daysofweek value 31, disabled, no vibration, empty label, a
     * fixed ringtone content URI, kept after use, then passes it to AlarmStore.insert.
     */
    private void addDefaultAlarm() {
        ContentValues values = new ContentValues();
        values.put("hour", 8);
        values.put("minutes", 0);
        values.put("daysofweek", 31);
        values.put("enabled", false);
        values.put("vibrate", false);
        values.put("label", "");
        values.put("ringtone", "content://yo.app.deskclock.provider/ringtones");
        values.put("delete_after_use", false);
        AlarmStore.insert(values);
    }
}
