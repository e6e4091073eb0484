/*
 * Tests for the Android helpers. Platform.init sets process-wide static flags from the Robolectric
 * configuration and UiModeManager, so a method run after each test puts back the phone values.
 * TimeoutTask is driven by idling the main looper for exact durations around its deadline, while a
 * Pending inner task stays running until the test fails it. JsonUtil's slash-separated paths are
 * checked for creation on request and for a string round trip.
 */
package lib.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lib.android.json.JsonUtil;
import lib.android.task.TimeoutTask;
import rs.lib.mp.RsError;
import rs.lib.mp.task.Task2;

/**
 * Helpers of the Android library that screens and loaders rest on: the device kind read by
 * Platform, TimeoutTask's race between its task and the timeout, and the options tree's json paths.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHelpersTest {
    /** A task that runs until the test finishes or fails it. */
    private static class Pending extends Task2 {
        /**
         * The empty start keeps the task running indefinitely, so only errorFinish or the timeout
         * can end the race.
         */
        @Override
        protected void doStart() {
        }
    }

    /** Platform is process-wide: leave the phone defaults for the tests that follow. */
    @After
    public void restorePhoneDefaults() {
        // Resetting the fields directly avoids calling init again, which would read whatever
        // configuration the finished test left behind.
        Platform.isTv = false;
        Platform.tv = false;
        Platform.isTablet = false;
        Platform.isPhone = true;
        Platform.focusSupported = false;
    }

    @Test
    public void tvIsReadFromUiModeManager() {
        Application app = RuntimeEnvironment.getApplication();
        UiModeManager uiModeManager = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        // The mode type has to be set before init runs, because init reads it from this service.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);

        Platform.init(app);

        assertTrue(Platform.isTv);
        assertFalse(Platform.isTablet);
        assertFalse(Platform.isPhone);
        assertTrue(Platform.focusSupported);
    }

    @Test
    public void tabletIsASmallestWidthOf600dp() {
        Application app = RuntimeEnvironment.getApplication();
        Platform.init(app);
        assertTrue(Platform.isPhone);
        assertFalse(Platform.isTablet);

        // Setting the smallest-width qualifier to 600dp changes the configuration, so a second
        // init reads the device as a tablet.
        RuntimeEnvironment.setQualifiers("sw600dp");
        Platform.init(app);
        assertTrue(Platform.isTablet);
        assertFalse(Platform.isPhone);
        assertFalse(Platform.isTv);
    }

    @Test
    public void timeoutFinishesSuccessfullyWhenItPassesFirst() {
        Pending inner = new Pending();
        TimeoutTask task = new TimeoutTask(1000, inner);
        task.start();

        // After 999 of the 1000 ms the task is still running. The final millisecond fires the
        // timeout, which ends the task successfully with timedOut set while the inner task keeps
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(task.isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        assertTrue(task.isSuccess());
        assertTrue(task.timedOut);
        assertTrue(inner.isRunning());
    }

    @Test
    public void innerErrorBeforeTheTimeoutFinishesWithThatError() {
        Pending inner = new Pending();
        TimeoutTask task = new TimeoutTask(1000, inner);
        task.start();
        RsError error = new RsError("error", "load failed");

        // The inner task fails before the deadline. Idling 2000 ms then carries the looper past
        // the timeout, and the task still keeps the inner error with timedOut false.
        inner.errorFinish(error);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        assertTrue(task.isFinished());
        assertSame(error, task.getError());
        assertFalse(task.timedOut);
    }

    @Test
    public void optionsPathsAddMissingObjectsOnlyWhenAskedAndReadBack() throws Exception {
        JSONObject root = new JSONObject();
        // With create false, a missing path gives null, and a missing key gives back the supplied
        // default of 7.
        assertNull(JsonUtil.getChild(root, "ui/hud", false));
        assertEquals(7L, JsonUtil.getLong(root, "missing", 7L));

        // With create true, the missing ui and hud objects are built along the path, so the value
        // survives the string round trip and can be read back at the same path.
        JsonUtil.setLong(JsonUtil.getChild(root, "ui/hud", true), "shown", 42L);
        JSONObject read = JsonUtil.toJsonObject(JsonUtil.toJsonString(root));

        assertEquals(42L, JsonUtil.getLong(JsonUtil.getChild(read, "ui/hud", false), "shown", 0L));
    }
}
