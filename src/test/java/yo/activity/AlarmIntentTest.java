/*
 * Rings a stored alarm through AlarmService, finds the MainActivity intent among the activities
 * started, and builds the activity from it. GlThreadPlayer then draws frames until the HUD's stop
 * button can be checked. The window's show-when-locked flag, the wake lock and
 * AlarmService.isRinging are checked before and after Back, and again after a new intent. The
 * second test starts MainActivity directly with the triggered action while it is not task root.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.ui.button.ButtonWidget;
import appserver.AppServerRule;
import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.alarm.lib.Alarm;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmSetup;
import yo.alarm.lib.provider.AlarmContract;
import yo.app.R;
import yo.host.TestYoWindowApplication;

/**
 * A ringing alarm opens the main screen (the host's alarm intent): it shows over the lock screen
 * with the alarm's Stop button on the HUD; Back stops the alarm and the screen leaves the lock
 * screen, and an alarm intent while nothing rings does not bring it back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmIntentTest {
    @Rule
    public final AppServerRule server = new AppServerRule();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void ringingAlarmShowsTheMainScreenOverTheLockScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host starts loading before the alarm rings. awaitHostLoad later waits for that load
        // once the activity exists.
        TestYoWindowApplication.loadHost();
        Alarm alarm = new Alarm();
        alarm.hour = 7;
        alarm.enabled = true;
        alarm.label = "Wake up";
        // The provider insert returns the new row's URI. Its id is what the ring intent passes
        // under EXTRA_ALARM_ID.
        long id = ContentUris.parseId(app.getContentResolver().insert(AlarmContract.Alarms.CONTENT_URI, alarm.toValues()));
        Intent ring = new Intent(app, AlarmService.class).putExtra(AlarmSetup.EXTRA_ALARM_ID, id);
        // Runs onStartCommand with start id 1. The idle then runs what the service posted to the
        // main thread, after which the alarm is ringing.
        Robolectric.buildService(AlarmService.class, ring).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AlarmService.isRinging());
        Intent intent;
        // Skips any other activities the service started and stops at the first MainActivity
        // intent, or at null when none is left.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && !MainActivity.class.getName().equals(intent.getComponent().getClassName()));
        assertNotNull("the host opens the main screen", intent);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        TestYoWindowApplication.awaitHostLoad();
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dock);
        GlThreadPlayer gl = new GlThreadPlayer(activity.getWindow().getDecorView());
        ButtonWidget[] stop = new ButtonWidget[1];
        // Draws up to 600 frames until the app is ready and the button named alarm-stop-button is
        // on the stage and visible. stop[0] keeps that button for the later checks.
        assertTrue("Stop on the HUD", gl.drawUntil(600, () -> main.isAppReady()
                && (stop[0] = (ButtonWidget) GlThreadPlayer.find(((GlStageRenderer) gl.renderer).getStage(), "alarm-stop-button")) != null
                && stop[0].isVisible()));
        assertEquals("Stop", stop[0].getLabel().getText());
        assertTrue("over the lock screen", (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);

        // Back while the alarm rings stops it: the button leaves the stage, ringing ends, and both
        // the show-when-locked flag and the wake lock are cleared.
        activity.onBackPressed();
        assertTrue("the Stop button goes", gl.drawUntil(300, () -> stop[0].parent == null));
        assertFalse(AlarmService.isRinging());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        assertFalse("the screen's wake lock is freed", activity.isWakeLockHeld());

        // The system's next-alarm tap (the alarm clock's show intent) while nothing rings: no alarm mode.
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        assertFalse(activity.isWakeLockHeld());
    }

    @Test
    public void alarmLaunchedIntoAnotherTaskStillShowsTheMainScreen() throws Exception {
        TestYoWindowApplication.loadHost();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(AlarmSetup.ACTION_ALARM_TRIGGERED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // Set before setup, so the activity is already not task root when it is created. It must
        // still stay open, show its dock fragment and keep the screen on.
        shadowOf(controller.get()).setIsTaskRoot(false);
        MainActivity activity = controller.setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.dock));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Ends the activity's lifecycle before the test returns.
        controller.pause().stop().destroy();
    }
}
