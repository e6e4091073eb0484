/*
 * Builds the alarm list screen in code and keeps it in step with the alarm provider. While the
 * fragment is started, a content observer on the Alarms uri calls reload(), which refetches every
 * alarm through AlarmStateManager.getAlarms and redraws the rows. Each edit (add, time, on/off,
 * ringtone, days, vibrate, delete) is only written through AlarmStore; the screen does not redraw
 * after an edit itself but waits for the observer. Dialog callbacks capture the Alarm of the row
 * that opened them, while the ringtone pick crosses an activity result, so its alarm id waits in a
 * field until the result arrives.
 */
package yo.alarm.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rs.lib.mp.locale.ErrorStrings;
import yo.alarm.AlarmStore;
import yo.alarm.lib.provider.AlarmContract;

/**
 * The alarm list: each row shows the time, the days and an on/off box. A tap edits the time, a
 * long tap offers ringtone, repeat, vibrate and delete; the button below adds an alarm.
 */
public class AlarmListFragment extends Fragment {
    /**
     * The app's own alarm sound.
     */
    public static final Uri defaultUri = AlarmSounds.getDefaultUri();

    private static final int REQUEST_RINGTONE = 1;
    /**
     * Static, so a value set before the fragment exists is shown; it is read only in onCreateView,
     * so a later change appears when the view is rebuilt.
     */
    private static String subtitle;

    private final List<Alarm> alarms = new ArrayList<>();
    private AlarmAdapter adapter;
    /**
     * The alarm whose ringtone is being picked, or -1 when no pick is pending; the result arrives
     * later in onActivityResult.
     */
    private long ringtoneAlarmId = -1;

    /**
     * Bound to the main looper so reload() and notifyDataSetChanged run on the UI thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };

    public static void setSubtitle(String text) {
        subtitle = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        if (subtitle != null) {
            TextView header = new TextView(context);
            header.setText(subtitle);
            header.setPadding(32, 16, 32, 16);
            root.addView(header);
        }

        ListView list = new ListView(context);
        adapter = new AlarmAdapter();
        list.setAdapter(adapter);
        // Positions index alarms directly; the subtitle is a sibling of the ListView, not a list
        // header, so the two line up one to one.
        list.setOnItemClickListener((parent, view, position, id) -> editTime(alarms.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            openMenu(alarms.get(position));
            return true;
        });
        // Height 0 with weight 1 gives the list all the space left above the add button.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button add = new Button(context);
        add.setText(ErrorStrings.get("Add alarm"));
        add.setOnClickListener(v -> addAlarm());
        root.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Descendants are included, so changes on single-alarm uris (table uri plus id) also
        // reload. Paired with onStop, so nothing reloads while the screen is hidden; the direct
        // reload covers changes made meanwhile.
        requireContext().getContentResolver().registerContentObserver(AlarmContract.Alarms.CONTENT_URI, true, observer);
        reload();
    }

    @Override
    public void onStop() {
        requireContext().getContentResolver().unregisterContentObserver(observer);
        super.onStop();
    }

    private void reload() {
        // The observer can fire once the fragment is detached; without a context there is nothing
        // to query.
        if (getContext() == null) {
            return;
        }
        alarms.clear();
        // Every reload replaces the list with fresh Alarm objects from the provider.
        alarms.addAll(AlarmStateManager.getAlarms(getContext(), null));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The live list, cleared and refilled by each reload().
     */
    public List<Alarm> getAlarms() {
        return alarms;
    }

    private void addAlarm() {
        Calendar now = Calendar.getInstance();
        // The picker starts at the current time and follows the device's 12- or 24-hour setting.
        new TimePickerDialog(requireContext(), (view, hour, minute) -> {
            Alarm alarm = new Alarm();
            alarm.hour = hour;
            alarm.minutes = minute;
            // New alarms are enabled, one-shot (daysOfWeek stays 0), and use the app's own sound.
            alarm.enabled = true;
            alarm.ringtone = defaultUri;
            AlarmStore.insert(alarm.toValues());
            AlarmStateManager.logEvent("added", "");
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(requireContext())).show();
    }

    private void editTime(Alarm alarm) {
        new TimePickerDialog(requireContext(), (view, hour, minute) -> {
            ContentValues values = new ContentValues();
            values.put(AlarmContract.Alarms.HOUR, hour);
            values.put(AlarmContract.Alarms.MINUTES, minute);
            // Setting a time also enables the alarm, so editing a disabled alarm turns it on.
            values.put(AlarmContract.Alarms.ENABLED, true);
            AlarmStore.update(alarm.id, values);
        }, alarm.hour, alarm.minutes, DateFormat.is24HourFormat(requireContext())).show();
    }

    private void setEnabled(Alarm alarm, boolean enabled) {
        // The local copy is updated too, so a second change to the same state before the next
        // reload writes nothing.
        if (alarm.enabled == enabled) {
            return;
        }
        alarm.enabled = enabled;
        ContentValues values = new ContentValues();
        values.put(AlarmContract.Alarms.ENABLED, enabled);
        AlarmStore.update(alarm.id, values);
    }

    private void openMenu(Alarm alarm) {
        String[] items = new String[] {
            ErrorStrings.get("Ringtone"),
            ErrorStrings.get("Repeat"),
            ErrorStrings.get("Vibrate") + (alarm.vibrate ? " ✓" : ""),
            ErrorStrings.get("Delete")
        };
        new AlertDialog.Builder(requireContext())
            .setTitle(formatTime(alarm))
            .setItems(items, (dialog, which) -> {
                // which is the item index: 0 ringtone, 1 repeat, 2 vibrate, and anything else is
                // delete.
                if (which == 0) {
                    pickRingtone(alarm);
                } else if (which == 1) {
                    pickDays(alarm);
                } else if (which == 2) {
                    ContentValues values = new ContentValues();
                    // Writes the opposite of the value the menu showed when it opened.
                    values.put(AlarmContract.Alarms.VIBRATE, !alarm.vibrate);
                    AlarmStore.update(alarm.id, values);
                } else {
                    // Deletes at once, with no confirmation.
                    AlarmStore.delete(alarm.id);
                }
            })
            .show();
    }

    /**
     * Opens the app's ringtone picker (it answers RINGTONE_PICKER within this package).
     */
    private void pickRingtone(Alarm alarm) {
        ringtoneAlarmId = alarm.id;
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.setPackage(requireContext().getPackageName());
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarm.ringtone);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        startActivityForResult(intent, REQUEST_RINGTONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, cancelled picks, missing data and results that arrive with no
        // pick pending.
        if (requestCode != REQUEST_RINGTONE || resultCode != Activity.RESULT_OK || data == null || ringtoneAlarmId == -1) {
            return;
        }
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        ContentValues values = new ContentValues();
        // A null pick, which a ringtone picker returns for silent, is stored as an empty string,
        // so it differs from a null column.
        values.put(AlarmContract.Alarms.RINGTONE, uri == null ? "" : uri.toString());
        AlarmStore.update(ringtoneAlarmId, values);
        // Reset so a later result cannot update this alarm again.
        ringtoneAlarmId = -1;
    }

    /**
     * Day names from Monday to Sunday, matching bits 0..6.
     */
    private static String[] getDayNames() {
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        String[] names = new String[7];
        for (int i = 0; i < 7; i++) {
            // getShortWeekdays is indexed by Calendar constants, 1 = Sunday to 7 = Saturday. i = 0
            // (Monday) reads (0 + 1) % 7 + 1 = 2, and i = 6 (Sunday) reads 7 % 7 + 1 = 1.
            names[i] = weekdays[(i + 1) % 7 + 1];
        }
        return names;
    }

    private void pickDays(Alarm alarm) {
        // A one-element array, so the listener lambda can change the mask. Edits stay here until
        // OK, so Cancel leaves the alarm untouched.
        final int[] days = new int[] {alarm.daysOfWeek};
        boolean[] checked = new boolean[7];
        for (int i = 0; i < 7; i++) {
            checked[i] = (alarm.daysOfWeek & (1 << i)) != 0;
        }
        new AlertDialog.Builder(requireContext())
            .setTitle(ErrorStrings.get("Repeat"))
            .setMultiChoiceItems(getDayNames(), checked, (dialog, which, isChecked) -> {
                if (isChecked) {
                    // which is the item index, which equals the day's bit because the names run
                    // Monday to Sunday.
                    days[0] |= 1 << which;
                } else {
                    days[0] &= ~(1 << which);
                }
            })
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                ContentValues values = new ContentValues();
                // Clearing every day stores 0, which makes the alarm one-shot.
                values.put(AlarmContract.Alarms.DAYS_OF_WEEK, days[0]);
                AlarmStore.update(alarm.id, values);
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    private String formatTime(Alarm alarm) {
        // Only the hour and minute are set and shown; the date stays today's.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c.set(Calendar.MINUTE, alarm.minutes);
        return DateFormat.getTimeFormat(requireContext()).format(c.getTime());
    }

    /**
     * "Mon, Tue" for repeating alarms, empty for one-shot ones, followed by the label.
     */
    static String formatDays(Alarm alarm) {
        // Example: daysOfWeek 0b0000101 with the label Gym gives "Mon, Wed  Gym"; the day names
        // follow the locale.
        StringBuilder sb = new StringBuilder();
        String[] names = getDayNames();
        for (int i = 0; i < 7; i++) {
            if ((alarm.daysOfWeek & (1 << i)) != 0) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append(names[i]);
            }
        }
        if (!alarm.label.isEmpty()) {
            if (sb.length() != 0) {
                sb.append("  ");
            }
            sb.append(alarm.label);
        }
        return sb.toString();
    }

    private class AlarmAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return alarms.size();
        }

        @Override
        public Object getItem(int position) {
            return alarms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return alarms.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // convertView is never reused; each call builds a fresh row with its own listener
            // bound to this position's alarm.
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(32, 24, 32, 24);
            // Blocking descendant focus, together with the unfocusable check box, keeps taps and
            // long taps going to the row.
            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            final Alarm alarm = alarms.get(position);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView time = new TextView(context);
            time.setTextSize(28);
            time.setText(formatTime(alarm));
            texts.addView(time);
            TextView days = new TextView(context);
            days.setText(formatDays(alarm));
            texts.addView(days);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            CheckBox enabled = new CheckBox(context);
            enabled.setChecked(alarm.enabled);
            enabled.setFocusable(false);
            // Attached after setChecked, so filling in the row never writes to the store.
            enabled.setOnCheckedChangeListener((button, isChecked) -> setEnabled(alarm, isChecked));
            row.addView(enabled);
            return row;
        }
    }
}
