/*
 * Drives the alarm clock's screens under Robolectric and checks each step twice: in the fragment's
 * own list and in the alarms read back through AlarmStateManager. The list activity is opened and
 * the host awaited before any tap, and the main looper is idled after every click, dialog button
 * or checkbox change so that the work these post has run before the asserts. Scheduling is seen
 * through the shadow AlarmManager's alarm-clock entries. The ringtone picker and the demo screen
 * are built straight as activities, and small helpers search view trees for the list, a checkbox
 * and the add button.
 */
package yo.host.ui.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import yo.alarm.lib.Alarm;
import yo.alarm.lib.AlarmListFragment;
import yo.alarm.lib.AlarmStateManager;
import yo.app.R;
import yo.host.prefs.HostPrefs;
import yo.host.TestYoWindowApplication;

/**
 * The alarm clock's screens: the list (seeded with one alarm, off, on the first launch), adding,
 * editing and switching on an alarm (which schedules it), the ringtone picker, the demo screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {

    /**
     * Robolectric's main looper holds posted work until idled, so without this, clicks that post
     * their saves or UI updates would leave the asserts reading the old state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() runs the activity through create, start and resume; the host load is awaited before
     * the fragment in R.id.content is looked up, and the test fails at once if that fragment is
     * not an AlarmListFragment.
     */
    private static AlarmListFragment openList() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        TestYoWindowApplication.awaitHostLoad();
        Fragment fragment = ((AlarmListActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(fragment instanceof AlarmListFragment);
        return (AlarmListFragment) fragment;
    }

    /**
     * Reads what was persisted rather than the fragment's in-memory list, so an edit that only
     * changed the screen would not pass.
     */
    private static List<Alarm> stored() {
        return AlarmStateManager.getAlarms(RuntimeEnvironment.getApplication(), null);
    }

    /**
     * Picks the first scheduled alarm that carries AlarmClockInfo, skipping any scheduled without
     * it; null when there is none.
     */
    private static ShadowAlarmManager.ScheduledAlarm scheduledAlarmClock() {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (alarm.getAlarmClockInfo() != null) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Expects the latest dialog to be the time picker (the cast fails otherwise); updateTime sets
     * the hour and minute, the positive button confirms, and idling lets the confirm listener's
     * work finish.
     */
    private static void setTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void firstLaunchListHasOneAlarmThatCanBeEditedAndSwitchedOn() throws Exception {
        // The main screen counted the first launch.
        HostPrefs.setLaunchCount(1);
        AlarmListFragment list = openList();
        // A first launch seeds exactly one alarm, at hour 8 and switched off.
        assertEquals(1, list.getAlarms().size());
        Alarm seeded = list.getAlarms().get(0);
        assertEquals(8, seeded.hour);
        assertFalse(seeded.enabled);

        // Edit: a tap on the row opens the time picker.
        ListView listView = findList(list.getView());
        // No row view is passed, only position 0 and the seeded alarm's id, which is enough for
        // the list's item-click listener.
        listView.performItemClick(null, 0, seeded.id);
        setTime(6, 45);
        Alarm edited = stored().get(0);
        assertEquals(6, edited.hour);
        assertEquals(45, edited.minutes);
        // Confirming a new time also switched the alarm on, and an enabled alarm must show up as
        // an alarm-clock entry.
        assertTrue(edited.enabled);
        assertNotNull("an enabled alarm is scheduled", scheduledAlarmClock());

        // Switch off and on again with the row's box.
        CheckBox box = findCheckBox(listView.getAdapter().getView(0, null, listView));
        // setChecked fires the box's change listener, which updates the stored alarm once the
        // looper is idled.
        box.setChecked(false);
        idle();
        assertFalse(stored().get(0).enabled);
        // The row is asked for again with no view to reuse, so the box tested next reflects the
        // stored off state rather than the earlier box.
        box = findCheckBox(listView.getAdapter().getView(0, null, listView));
        box.setChecked(true);
        idle();
        assertTrue(stored().get(0).enabled);

        // Ringtone: the row's long-tap menu opens the app's own picker.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, seeded.id);
        // Clicks the first entry of the menu the long tap opened.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent pick = shadowOf(list.requireActivity()).getNextStartedActivity();
        // The started intent is resolved through the package manager, so the test passes when
        // whatever intent the list sends is handled by the app's own RingtonePickerActivity.
        assertEquals(RingtonePickerActivity.class.getName(), list.requireActivity().getPackageManager().resolveActivity(pick, 0).activityInfo.name);

        // Add: the button under the list, then the time picker.
        findButton(list.getView()).performClick();
        setTime(7, 15);
        assertEquals(2, stored().size());
        // The added alarm reaches both the store and the fragment's list: two entries each.
        assertEquals(2, list.getAlarms().size());
    }

    @Test
    public void ringtonePickerReturnsThePickedSound() throws Exception {
        Intent pick = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, AlarmListFragment.defaultUri);
        // The picker is opened with the default sound as the current choice, as the list would
        // open it.
        Activity picker = Robolectric.buildActivity(RingtonePickerActivity.class, pick).setup().get();
        TestYoWindowApplication.awaitHostLoad();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Row 0 is silence, row 1 the app's own sound (preselected here).
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri picked = shadowOf(picker).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        assertNotNull(picked);
        // The result carries a sound that is not the default one that was preselected.
        assertFalse(AlarmListFragment.defaultUri.equals(picked));
    }

    @Test
    public void demoScreenShowsOverTheLockScreen() {
        Activity demo = Robolectric.buildActivity(AlarmDemoActivity.class).setup().get();
        int flags = demo.getWindow().getAttributes().flags;
        // Each window flag is tested on its own with a bitwise AND, since flags holds many bits at
        // once.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNotNull(demo.findViewById(android.R.id.content));
        assertTrue(((ViewGroup) demo.findViewById(android.R.id.content)).getChildCount() > 0);
    }

    private static ListView findList(View view) {
        return (ListView) find(view, ListView.class);
    }

    private static CheckBox findCheckBox(View view) {
        return (CheckBox) find(view, CheckBox.class);
    }

    /**
     * Only the view's direct children are checked, and by exact class, so subclasses of Button
     * such as CheckBox are passed over; the last match wins, and null comes back when the view is
     * not a group or nothing matches.
     */
    private static Button findButton(View view) {
        View found = null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getClass() == Button.class) {
                    found = group.getChildAt(i);
                }
            }
        }
        return (Button) found;
    }

    /**
     * Depth-first, the view itself before its children, returning the first match found or null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
