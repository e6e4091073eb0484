/*
 * Builds a winter snowman that is completed step by step over the week before December 24. Content
 * exists only while the part is attached, the season is winter and the ground reports the snowman
 * as visible. doCreateContent builds the sprite, a sleep Timeline and the eye players, and
 * registers listeners that doBeforeRemoveContent takes away again. updateFrame picks which pieces
 * show; a blink timer animates the eyes while the part is playing and the snowman is awake, and
 * sleep holds them on one frame.
 */
package yo.lib.gl.stage.landscape.parts;

import java.util.ArrayList;

import app.landscape.region.context.LandscapeDelta;

import lib.android.Platform;
import lib.android.util.PathUtils;

import rs.lib.mp.Flags;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.MovieClip;
import rs.lib.mp.display.MovieClipPlayer;
import rs.lib.mp.display.SpriteTree;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.RandomUtil;
import rs.lib.mp.time.Clock;
import java.util.Calendar;
import rs.lib.mp.time.TimeEvent;
import rs.lib.mp.time.CalendarFactory;
import rs.lib.mp.time.Timeline;
import rs.lib.mp.time.Timer;

/**
 * Snowman is present in winter, while the ground is enabled.
 */
public class SnowmanPart extends SpriteTreePart {
    public static boolean DEBUG = false;
    public float scale = 1;
    /**
     * Created in doCreateContent; while in the "sleep" state, the eyes are held still and the
     * blink timer is stopped.
     */
    private Timeline mySleepMonitor;
    private Timer myBlinkTimer = new Timer(1000, 1);
    private MovieClipPlayer myLeftEyePlayer;
    private MovieClipPlayer myRightEyePlayer;

    public SnowmanPart(String name) {
        this(name, null);
    }

    public SnowmanPart(String instanceName, String nativePath) {
        super("landscape/share/snowman", instanceName, nativePath);
        setDistance(20);
    }

    /**
     * Each tick plays both eyes from the start frame to frame 11, then reschedules itself, so
     * blinking continues until the timer is stopped.
     */
    private LibEventListener<LibEvent> tickBlink = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            if (myLeftEyePlayer != null) {
                myLeftEyePlayer.gotoStartFrame();
                myLeftEyePlayer.setEndFrame(11);
                myLeftEyePlayer.setTimerPaused(false);
                myLeftEyePlayer.setPlayOnce(false);
                myRightEyePlayer.gotoStartFrame();
                myRightEyePlayer.setEndFrame(11);
                myRightEyePlayer.setTimerPaused(false);
                myRightEyePlayer.setPlayOnce(false);
            }
            scheduleNextBlink();
        }
    };

    private void scheduleNextBlink() {
        // The next blink comes after a random delay of 1.5 to 4 seconds.
        long delay = (long) RandomUtil.randomRange(1500, 4000);
        myBlinkTimer.setDelay(delay);
        myBlinkTimer.reset();
        myBlinkTimer.start();
    }

    @Override
    protected void doAfterAddContent() {
        update();
    }

    @Override
    protected void doBeforeRemoveContent() {
        myBlinkTimer.tickEvent.remove(tickBlink);
        myBlinkTimer.stop();
        mySleepMonitor.onChange.remove(onSleepChange);
        // Removes each listener that doCreateContent added, so rebuilding the content does not
        // register them twice.
        context.ground.snowmanVisibilityEvents.remove(onSnowmanVisibleChange);
    }

    private LibEventListener<LibEvent> onSleepChange = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            updateEyes();
        }
    };

    @Override
    protected DisplayObjectContainer doCreateContent(SpriteTree spriteTree) {
        DisplayObjectContainer c = (DisplayObjectContainer)spriteTree.buildDobForKey("Snowman");
        if (c == null) {
            Platform.logWarning("SnowmanPart, content is null (Snowman dob not found in SpriteTree), season=" + context.getLocationInfo().getSeasonId());
            return null;
        }

        // The sleep events are at 20 and 9, so the "sleep" state covers the night.
        mySleepMonitor = new Timeline(context.moment);
        ArrayList<TimeEvent> events = new ArrayList<TimeEvent>();
        events.add(new TimeEvent(20, "sleep"));
        events.add(new TimeEvent(9, "wake"));
        mySleepMonitor.setEvents(events);
        context.ground.snowmanVisibilityEvents.add(onSnowmanVisibleChange);

        c.setScaleX(scale);
        c.setScaleY(scale);

        myBlinkTimer.tickEvent.add(tickBlink);
        mySleepMonitor.onChange.add(onSleepChange);

        DisplayObjectContainer head = (DisplayObjectContainer)c.getChildByNameOrNull("head");
        // getChildByNameOrNull is called on head with no null check, so the asset must contain a
        // "head" child.
        MovieClip leftEye = (MovieClip)head.getChildByNameOrNull("leftEye");
        MovieClip rightEye = (MovieClip)head.getChildByNameOrNull("rightEye");
        // The players are created only when a left eye exists; the right-eye player is then
        // assumed to exist as well, and other code checks only myLeftEyePlayer.
        if (leftEye != null) {
            float density = Platform.density;
            float baseFps = 30;
            // The frame rate is divided by screen density; for example, a density of 2 gives 15
            // fps and 3 gives 10.
            int fps = (int) (baseFps / density);
            myLeftEyePlayer = new MovieClipPlayer(leftEye);
            myLeftEyePlayer.setFps(fps);
            myRightEyePlayer = new MovieClipPlayer(rightEye);
            myRightEyePlayer.setFps(fps);
        }
        return c;
    }

    @Override
    protected void doDispose() {
        if (mySleepMonitor != null) {
            mySleepMonitor.dispose();
            mySleepMonitor = null;
        }
        if (myLeftEyePlayer != null) {
            myLeftEyePlayer.dispose();
            myLeftEyePlayer = null;
        }
        if (myRightEyePlayer != null) {
            myRightEyePlayer.dispose();
            myRightEyePlayer = null;
        }
        super.doDispose();
    }

    @Override
    protected boolean doNeedContent() {
        // Rechecked through updateContent when the day changes or the ground changes snowman
        // visibility; content is built or removed to match.
        return isAttached && context.getLocationInfo().getSeasonId().equals("winter") && context.ground.isSnowmanVisible();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.dayChanged) {
            updateContent();
            updateLight();
            return;
        }
        // Light changes are ignored while there is no snowman content.
        if (content == null) {
            return;
        }
        if (delta.lightChanged) {
            updateLight();
        }
    }

    private void update() {
        if (content == null) {
            return;
        }
        updateFrame();
        updateLight();
        validatePlay();
    }

    private void updateEyes() {
        boolean isSleep = PathUtils.isEqual(mySleepMonitor.getState(), "sleep");
        if (myLeftEyePlayer == null) {
            myBlinkTimer.stop();
            return;
        }
        if (isSleep) {
            myLeftEyePlayer.getMovie().gotoFrame(11);
            myLeftEyePlayer.setTimerPaused(true);
            myRightEyePlayer.getMovie().gotoFrame(11);
            myRightEyePlayer.setTimerPaused(true);
            myBlinkTimer.stop();
        } else {
            myLeftEyePlayer.gotoStartFrame();
            myRightEyePlayer.gotoStartFrame();
            if (!myBlinkTimer.isRunning()) {
                myBlinkTimer.start();
            }
        }
    }

    private void updateFrame() {
        long time = context.moment.getMillis();
        int month = Clock.getMonth(time);
        // Outside December the value stays 7, so the snowman is shown complete.
        int dayInDecember = 7;
        if (month + 1 == 12) {
            float timeZone = context.moment.getTimeZone();
            Calendar calendar = CalendarFactory.create();
            calendar.clear();
            // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, and month 11 is
            // December; the date is built in the location's own time offset.
            calendar.setTimeZone(new java.util.SimpleTimeZone((int) Clock.toMillis(timeZone), "GMT"));
            calendar.set(1, Clock.getYear(time));
            calendar.set(2, 11);
            calendar.set(5, 24);
            // In debug mode a fresh calendar replaces the zoned one, and only its month and day
            // are set.
            if (DEBUG || Flags.debug) {
                calendar = CalendarFactory.create();
                calendar.set(2, 11);
                calendar.set(5, 24);
            }
            long christmas = calendar.getTimeInMillis();
            // Six days before December 24.
            long weekAgo = christmas - 518400000L;
            dayInDecember = (int)(Clock.dayDiff(time, weekAgo) + 1);
        }
        int dayNumber = dayInDecember;
        if (DEBUG) {
            dayNumber = 7;
        }
        // The value is clamped to 1..7; for example, 0 becomes 1 and 10 becomes 7.
        dayNumber = Math.min(7, Math.max(1, dayNumber));
        DisplayObjectContainer head = (DisplayObjectContainer) content.getChildByNameOrNull("head");
        // Each piece appears from a set day on; for example, day 4 shows button2, head, button1
        // and button3, but no eyes, hands, nose or hat.
        content.getChildByNameOrNull("button2").setVisible(dayNumber >= 2);
        head.setVisible(dayNumber >= 3);
        content.getChildByNameOrNull("button1").setVisible(dayNumber >= 3);
        content.getChildByNameOrNull("button3").setVisible(dayNumber >= 4);
        head.getChildByNameOrNull("leftEye").setVisible(dayNumber >= 5);
        head.getChildByNameOrNull("rightEye").setVisible(dayNumber >= 5);
        head.getChildByNameOrNull("smile").setVisible(dayNumber >= 5);
        content.getChildByNameOrNull("leftHand").setVisible(dayNumber >= 5);
        content.getChildByNameOrNull("rightHand").setVisible(dayNumber >= 5);
        head.getChildByNameOrNull("nose").setVisible(dayNumber >= 6);
        content.getChildByNameOrNull("hat").setVisible(dayNumber >= 7);
        // Eye visibility is refreshed after the day's pieces are set.
        updateEyes();
    }

    private void updateLight() {
        if (content == null) {
            return;
        }
        setDistanceColorTransform(content, getDistance(), "snow");
    }

    private void validatePlay() {
        if (content == null) {
            return;
        }
        boolean isSleep = PathUtils.isEqual(mySleepMonitor.getState(), "sleep");
        // The blink timer runs only while the part is playing and the snowman is awake.
        boolean isOn = isPlay() && content != null && !isSleep;
        if (isOn) {
            myBlinkTimer.start();
        } else {
            myBlinkTimer.stop();
        }
    }

    @Override
    protected void doPlay(boolean value) {
        validatePlay();
    }

    private LibEventListener<Object> onSnowmanVisibleChange = new LibEventListener<Object>() {
        @Override
        public void onEvent(Object e) {
            updateContent();
        }
    };
}
