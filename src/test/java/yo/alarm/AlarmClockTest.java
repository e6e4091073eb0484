/*
 * Runs the alarm-clock flow against Robolectric's AlarmManager, service and activity shadows. Each
 * flow test stores alarms through the content provider, then either broadcasts boot or hands
 * AlarmStateManager a fire intent. It then drains started services until it reaches AlarmService
 * and runs it. Finally it checks ringing, vibration, events, the screen intent and the next
 * schedule. A fresh AlarmMonitor per test collects each AlarmEvent into a list and is disposed
 * afterwards. The last test calls getNextAlarmTime directly on fixed calendars.
 */
package yo.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import com.android.deskclock.AlarmInitReceiver;
import rs.lib.mp.event.LibEventListener;
import yo.alarm.lib.Alarm;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmSetup;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.event.AlarmEvent;
import yo.alarm.lib.provider.AlarmContract;
import yo.host.Host;
import yo.activity.MainActivity;
import yo.host.TestYoWindowApplication;

/**
 * The alarm clock: a stored alarm is scheduled after boot, rings when AlarmManager fires it, opens
 * the alarm screen and is then turned off (one-shot) or scheduled again (repeating).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {
    private Application app;
    private ShadowAlarmManager alarmManager;
    private AlarmMonitor monitor;
    /**
     * Filled by the monitor's listener, one entry per ring.
     */
    private final List<AlarmEvent> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        monitor = new AlarmMonitor();
        monitor.onAlarm.add((LibEventListener<AlarmEvent>) events::add);
        alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        monitor.dispose();
    }

    /**
     * Inserts an enabled, vibrating alarm and returns the row id parsed from the URI that insert
     * returns. A daysOfWeek of 0 is a one-shot alarm, and each set bit is a weekday, with Monday
     * as bit 0.
     */
    private long storeAlarm(int hour, int minutes, int daysOfWeek) {
        Alarm alarm = new Alarm();
        alarm.hour = hour;
        alarm.minutes = minutes;
        alarm.daysOfWeek = daysOfWeek;
        alarm.enabled = true;
        alarm.vibrate = true;
        alarm.label = "Wake up";
        return ContentUris.parseId(app.getContentResolver().insert(AlarmContract.Alarms.CONTENT_URI, alarm.toValues()));
    }

    /** The alarm-clock alarm among those scheduled (the host schedules other alarms too), or null. */
    private ShadowAlarmManager.ScheduledAlarm scheduledAlarmClock() {
        // Only an alarm set with AlarmClockInfo counts, and the first such one is returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
            if (alarm.getAlarmClockInfo() != null) {
                return alarm;
            }
        }
        return null;
    }

    /** Starts the service the way Android does for the intent the app asked to start. */
    private void runStartedService() {
        // The host starts other services too: take the alarm's.
        Intent started;
        // Takes and discards every other queued service start. If the queue runs out first,
        // started is null and the assertion fails.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !new ComponentName(app, AlarmService.class).equals(started.getComponent()));
        assertNotNull("AlarmService was not started", started);
        // Builds the service from the captured intent, then calls create and onStartCommand with
        // flags 0 and start id 1.
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void storedAlarmIsScheduledAfterBootRingsAndIsTurnedOff() throws Exception {
        long id = storeAlarm(7, 30, 0);

        // The boot broadcast is what schedules the stored alarm; awaitHostLoad then waits for the
        // host's own loading.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestYoWindowApplication.awaitHostLoad();

        ShadowAlarmManager.ScheduledAlarm scheduled = scheduledAlarmClock();
        assertNotNull("no alarm clock scheduled with setAlarmClock after boot", scheduled);
        AlarmManager.AlarmClockInfo info = scheduled.getAlarmClockInfo();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(info.getTriggerTime());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        long now = Calendar.getInstance().getTimeInMillis();
        // The trigger must be in the future and at most one day ahead, which means the next 07:30
        // from now.
        assertTrue(info.getTriggerTime() > now && info.getTriggerTime() <= now + AlarmManager.INTERVAL_DAY);

        alarmManager.fireAlarm(scheduled);
        // Runs on the main looper what the fired alarm delivered, which queues the service start
        // that runStartedService picks up.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();

        assertTrue(AlarmService.isRinging());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Exactly one event is expected, carrying the stored alarm's id.
        assertEquals(1, events.size());
        assertEquals(id, events.get(0).id);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertNotNull("alarm screen not opened", screen);
        assertEquals(AlarmSetup.ACTION_ALARM_TRIGGERED, screen.getAction());
        // The host opens the main screen for a ringing alarm.
        assertEquals(MainActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(id, screen.getLongExtra(AlarmSetup.EXTRA_ALARM_ID, -1));

        // A one-shot alarm is off after ringing, and nothing is left scheduled.
        assertFalse(AlarmStateManager.getAlarm(app, id).enabled);
        assertNull(scheduledAlarmClock());

        // Stops the ring, so isRinging reads false again before the test ends.
        AlarmService.dismiss(app);
        assertFalse(AlarmService.isRinging());
    }

    @Test
    public void repeatingAlarmIsScheduledAgainAfterRinging() throws Exception {
        // 0x7f sets bits 0 through 6, so every day of the week is set and the alarm repeats.
        long id = storeAlarm(6, 0, 0x7f);

        Intent fire = new Intent(app, AlarmStateManager.class).setAction(AlarmStateManager.ACTION_FIRE)
            .putExtra(AlarmSetup.EXTRA_ALARM_ID, id);
        // Fires the alarm straight through the receiver, with no boot and nothing scheduled
        // beforehand, so any schedule found afterwards comes from the ringing path.
        new AlarmStateManager().onReceive(app, fire);
        runStartedService();
        TestYoWindowApplication.awaitHostLoad();

        assertEquals(1, events.size());
        assertTrue(AlarmStateManager.getAlarm(app, id).enabled);
        // Still enabled and scheduled again, unlike the one-shot alarm in the test above.
        ShadowAlarmManager.ScheduledAlarm next = scheduledAlarmClock();
        assertNotNull("repeating alarm not scheduled again", next);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(next.getAlarmClockInfo().getTriggerTime());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        // Ends the ring before the test returns.
        AlarmService.dismiss(app);
    }

    @Test
    public void nextAlarmTimeFollowsTheMondayFirstDaysMask() {
        Calendar wednesday = Calendar.getInstance();
        wednesday.clear();
        // The start time is 10:00 local time on a Wednesday. The alarm is at 09:00, with its
        // minutes left at their default.
        wednesday.set(2024, Calendar.MAY, 15, 10, 0, 0);
        Alarm alarm = new Alarm();
        alarm.hour = 9;

        alarm.daysOfWeek = 1; // Monday
        Calendar next = alarm.getNextAlarmTime(wednesday);
        // From Wednesday the 15th, the next Monday is the 20th.
        assertEquals(Calendar.MONDAY, next.get(Calendar.DAY_OF_WEEK));
        assertEquals(20, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, next.get(Calendar.HOUR_OF_DAY));

        alarm.daysOfWeek = 1 << 6; // Sunday
        // Sunday is bit 6, so from the 15th the next Sunday is the 19th.
        assertEquals(19, alarm.getNextAlarmTime(wednesday).get(Calendar.DAY_OF_MONTH));

        alarm.daysOfWeek = 0; // once: the next 09:00
        // With no days set, 09:00 on the 15th has already passed at 10:00, so the next 09:00 is on
        // the 16th.
        assertEquals(16, alarm.getNextAlarmTime(wednesday).get(Calendar.DAY_OF_MONTH));

        // The night the clocks go forward 02:30 does not exist: the alarm rings at 03:30, not an hour early.
        Calendar beforeDst = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        beforeDst.clear();
        // Starting from 10:00 on the 29th, the next 02:30 falls on the following night.
        beforeDst.set(2025, Calendar.MARCH, 29, 10, 0, 0);
        alarm.hour = 2;
        alarm.minutes = 30;
        assertEquals(3, alarm.getNextAlarmTime(beforeDst).get(Calendar.HOUR_OF_DAY));
    }
}
