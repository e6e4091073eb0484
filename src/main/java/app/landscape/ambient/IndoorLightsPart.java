package app.landscape.ambient;

import java.util.ArrayList;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;

import lib.android.util.PathUtils;

import rs.lib.mp.color.ColorTransforms;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.DisplayObjectUtil;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.DayTimer;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.SchedulePoint;
import rs.lib.mp.time.Timeline;
import rs.lib.mp.time.Timer;

/**
 * Drives the lit windows of a house and owns a SmokePart child. A Timeline holds a sleep schedule
 * rebuilt from the location's weekday or weekend, and a DayTimer rebuilds it when the day changes.
 * Lights show only at night outside the sleep label. While they show, a Timer fires after a random
 * one to three minutes, re-rolls which windows are on and restarts itself. doStart must run before
 * attach, since attach and the listeners use the schedule, day timer and timer it creates.
 */
public class IndoorLightsPart extends LandscapePart {
    /**
     * Static and shared: SmokePart also reads this distance to color its smoke, so changing it
     * moves both.
     */
    public static float distance = 700;

    public IndoorLightsPart(String id) {
        super(id);
    }

    @Override
    protected void doStart() {
        Moment moment = getContext().time.moment;
        sleepSchedule = new Timeline(moment);
        dayTimer = new DayTimer(moment);
        timer = new Timer(1000, 1);
        // Each tick re-rolls the windows through nightListener, which restarts the timer with a
        // fresh delay.
        timer.tickSignal.add(nightListener);
        smokePart = new SmokePart();
        add(smokePart);
    }

    /**
     * Each number picks child window<n>_mc; randomiseWindows flips a separate coin for each
     * number, so windows within a group do not switch together.
     */
    private static final int[][] windowGroups = new int[][]{{1}, {2}, {6}, {3, 4, 5}};
    private LibEventListener nightListener = (e) -> {
        randomiseWindows();
        startTimer();
    };
    private Timeline sleepSchedule;
    private DayTimer dayTimer;
    /**
     * Fires on day changes so the weekend or weekday hours follow the new date.
     */
    private LibEventListener sleepTimeListener = (e) -> {
        updateSleepSchedule();
    };

    @Override
    protected void doAttach() {
        // The schedule is built before its listener is added and before update(), so the first
        // visibility check reads today's label.
        updateSleepSchedule();
        sleepSchedule.signal.add(updateListener);
        dayTimer.signal.add(sleepTimeListener);
        update();
        randomiseWindows();
        startTimer();
    }

    @Override
    protected void doDetach() {
        sleepSchedule.signal.remove(updateListener);
        timer.stop();
        dayTimer.signal.remove(sleepTimeListener);
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged) {
            randomiseWindows();
            update();
            return;
        }

        if (delta.lightChanged) {
            updateLight();
        }
    }

    @Override
    protected void doPlay(boolean value) {
        updateTimerState();
    }

    @Override
    protected void doDispose() {
        // A null schedule means doStart never ran, so there is nothing to release.
        if (sleepSchedule == null) return;
        sleepSchedule.dispose();
        dayTimer.dispose();
        timer.tickSignal.remove(nightListener);
        timer = null;
    }

    private void startTimer() {
        double delaySec = Math.random() * 2 * 60 + 60;
        // The delay is in [60, 180) seconds; the cast truncates before multiplying, so 95.7 s
        // becomes 95000 ms.
        long delayMs = (long) delaySec * 1000;
        timer.setDelay(delayMs);
        timer.start();
        updateTimerState();
    }

    private void updateTimerState() {
        DisplayObjectContainer d = (DisplayObjectContainer) dob;
        boolean isPlay = isPlay();
        DisplayObjectContainer lights = (DisplayObjectContainer) d.getChildByNameOrNull("lights_mc");
        if (lights != null) {
            // The timer runs only while the part plays and lights_mc is visible; without lights_mc
            // only the play state counts.
            isPlay = isPlay && lights.isVisible();
        }
        if (isPlay) {
            timer.resume();
        } else {
            timer.stop();
        }
    }

    private Timer timer;
    private SmokePart smokePart;

    private void update() {
        updateLight();
    }

    private void updateLight() {
        String groundType = SurfaceKind.groundType(getContext());
        float distance = IndoorLightsPart.distance;
        setDistanceColorTransform(DisplayObjectUtil.INSTANCE.findShapeByPath(getContainer(), "body_mc"), distance, groundType);
        updateLightsVisibility();
    }

    private void updateSleepSchedule() {
        // Missing location info counts as a weekday.
        boolean isWeekend = getContext().getLocation().getInfo() != null && getContext().getLocation().getInfo().isWeekend(getContext().moment.getLocalTime());
        // Hours as fractions of a day: weekday sleep 23.5 is 23:30 to 07:00; weekend is 02:00 to
        // 10:00.
        float sleepTime = isWeekend ? 2 : 23.5f;
        float wakeTime = isWeekend ? 10 : 7f;
        ArrayList<SchedulePoint> points = new ArrayList<SchedulePoint>();
        points.add(new SchedulePoint(sleepTime, "sleep"));
        // The wake point's empty label ends the sleep label.
        points.add(new SchedulePoint(wakeTime, ""));
        sleepSchedule.setSchedule(points);
    }

    private LibEventListener updateListener = (e) -> {
        updateLightsVisibility();
    };

    private void updateLightsVisibility() {
        boolean shouldDisplay;
        DisplayObjectContainer d = (DisplayObjectContainer) dob;
        // lights_mc is required here; it is read without a null check.
        DisplayObjectContainer lights = (DisplayObjectContainer) d.getChildByNameOrNull("lights_mc");

        boolean isNight = getContext().sky.isNight();
        shouldDisplay = isNight && !PathUtils.equalsName(sleepSchedule.getCurrentLabel(), "sleep");
        if (shouldDisplay != lights.isVisible()) {
            lights.setVisible(shouldDisplay);
        }

        if (!shouldDisplay) {
            // Hidden lights stop the timer so windows are not re-rolled unseen.
            timer.stop();
            return;
        }

        updateTimerState();

        // apply color transform to children
        float[] ct = colorTransform;
        // The shared buffer is refilled with the light transform at the house distance on each
        // call.
        getContext().fillColorTransform(ct, distance, "light");
        for (int i = 0, n = lights.getChildren().size(); i < n; i++) {
            DisplayObject window = lights.getChildAt(i);
            float[] windowColorTransform = window.requestColorTransform();
            ColorTransforms.setTint(windowColorTransform, 0xffef7d);
            // Each window is tinted warm yellow first, then multiplied by the air-light transform,
            // and the result is written back into the window's own transform.
            ColorTransforms.multiply(windowColorTransform, ct, windowColorTransform);
            window.applyColorTransform();

        }
    }

    private float[] colorTransform = ColorTransforms.newTransform();

    private void randomiseWindows() {
        DisplayObjectContainer d = (DisplayObjectContainer) dob;
        DisplayObjectContainer lights = (DisplayObjectContainer) d.getChildByNameOrNull("lights_mc");

        for (int i = 0; i < windowGroups.length; i++) {
            int[] windows = windowGroups[i];
            for (int j = 0; j < windows.length; j++) {
                int windowNumber = windows[j];
                boolean isVisible = Math.random() < 0.5;
                DisplayObject window = lights.getChildByNameOrNull("window" + windowNumber + "_mc");
                window.setVisible(isVisible);
            }
        }
    }
}
