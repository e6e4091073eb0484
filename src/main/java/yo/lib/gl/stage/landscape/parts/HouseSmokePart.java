/*
 * Shows a chimney smoke effect that is lit only during a few daily time windows. doStart builds a
 * Timeline of on/off events, which are random unless set earlier, then creates the HouseSmoke
 * sprite and places it. doAttach and doDetach add and remove the sprite and the Timeline listener,
 * so they rely on doStart having run first. Weather, light and play changes all end in
 * validateLife, which starts or stops the smoke to match the Timeline state.
 */
package yo.lib.gl.stage.landscape.parts;

import java.util.ArrayList;
import java.util.List;

import app.core.textures.CoreView;
import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;
import app.client.render.core.landscape.scene.Landscape2;
import app.landscape.LandscapePart;

import lib.android.util.PathUtils;

import rs.lib.mp.Flags;
import rs.lib.mp.display.SpriteTree;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.RandomUtil;
import rs.lib.mp.time.TimeEvent;
import rs.lib.mp.time.Timeline;

import yo.lib.gl.effects.smoke.HouseSmoke;

/**
 * Wraps the library's {@link HouseSmoke} display object as a landscape part.
 */
public final class HouseSmokePart extends LandscapePart {

    /**
     * Null until doStart creates it, so any member that touches it needs the part to be started.
     */
    public HouseSmoke smoke;

    private float x;
    private float y;
    /**
     * When left null, doStart fills it with three random daily windows; a list given through
     * setEvents before start is used as is.
     */
    private List<TimeEvent> events;
    private Timeline fireMonitor;

    /**
     * Kept in a field so that doDetach can remove the same listener instance that doAttach added.
     */
    private final LibEventListener<LibEvent> onFireChange = event -> validateLife();

    public HouseSmokePart(float distance) {
        this(distance, "smoke");
    }

    public HouseSmokePart(float distance, String name) {
        super(name);
        setDistance(distance);
    }

    @Override
    protected void doAttach() {
        getContainer().addChild(smoke);
        fireMonitor.onChange.add(onFireChange);
        // Runs a full refresh so the smoke shows the current weather, light and on/off state as
        // soon as it is on screen.
        update();
    }

    @Override
    protected void doDetach() {
        getContainer().removeChild(smoke);
        fireMonitor.onChange.remove(onFireChange);
    }

    @Override
    protected void doStart() {
        // Events are randomised only once, so a restarted part keeps its earlier schedule.
        if (events == null) {
            randomiseEvents();
        }
        fireMonitor = new Timeline();
        fireMonitor.setEvents(events);
        fireMonitor.setMoment(getContext().moment);

        SpriteTree spriteTree = CoreView.getThreadInstance().getCoreTexturesRepo().landscapeShareTask.helper;
        if (spriteTree == null) {
            throw new IllegalStateException("Required value was null.");
        }
        smoke = new HouseSmoke(spriteTree.getTexturesForKey("Puff2"));
        smoke.rotationEnabled = false;

        // The stored location is multiplied by the vector scale here; for example, x = 100 at
        // scale 1.5 places the smoke at 150.
        float scale = getVectorScale();
        smoke.setX(x * scale);
        smoke.setY(y * scale);
    }

    @Override
    protected void doDispose() {
        // fireMonitor and smoke are created only in doStart, so a part that was never started has
        // nothing to release.
        if (!isStarted) {
            return;
        }
        fireMonitor.dispose();
        smoke.dispose();
    }

    @Override
    protected void doPlay(boolean play) {
        validateLife();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.weatherChanged) {
            update();
        } else if (delta.lightChanged) {
            updateLight();
        }
    }

    public final HouseSmoke getSmoke() {
        return smoke;
    }

    public final void setSmoke(HouseSmoke smoke) {
        this.smoke = smoke;
    }

    public final void setEvents(List<TimeEvent> value) {
        events = value;
    }

    public final void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
        if (isAttached) {
            smoke.setX(x);
            smoke.setY(y);
        }
    }

    /**
     * Each window's off time is at least half an hour after its on time; for example, a morning
     * start of 8.2 gives an end between 8.7 and 10.
     */
    private void randomiseEvents() {
        List<TimeEvent> list = new ArrayList<>();

        float time;
        float end;

        // Morning use.
        time = RandomUtil.randomRangeF(7.0F, 9.0F);
        end = RandomUtil.randomRangeF(time + 0.5F, 10.0F);
        list.add(new TimeEvent(time, "on"));
        list.add(new TimeEvent(end, "off"));

        // Afternoon use.
        time = RandomUtil.randomRangeF(13.0F, 15.0F);
        end = RandomUtil.randomRangeF(time + 0.5F, 16.0F);
        list.add(new TimeEvent(time, "on"));
        list.add(new TimeEvent(end, "off"));

        // Evening use.
        time = RandomUtil.randomRangeF(17.0F, 21.0F);
        end = RandomUtil.randomRangeF(time + 0.5F, 23.0F);
        list.add(new TimeEvent(time, "on"));
        list.add(new TimeEvent(end, "off"));

        events = list;
    }

    private void update() {
        // Wind speed.
        float windSpeed = getContext().getWindSpeed();
        // A missing wind value becomes 0, so the smoke rises with no drift.
        if (Float.isNaN(windSpeed)) {
            windSpeed = 0.0F;
        }

        // Temperature.
        float tempValue = getContext().getWeather().temperature.getValue();
        float temperature = Float.isNaN(tempValue) ? DEFAULT_TEMPERATURE : tempValue;
        // In debug mode the temperature is pinned to -20 whatever the weather says.
        if (DEBUG) {
            temperature = -20.0F;
        }
        smoke.setTemperature(temperature);

        updateLight();

        // The setter is called only when the speed actually changes.
        if (smoke.getWindSpeed() != windSpeed) {
            smoke.setWindSpeed(windSpeed);
        }

        validateLife();
    }

    private void updateLight() {
        float[] transform = smoke.requestColorTransform();
        getContext().updateColorTransform(transform, getDistance());
        smoke.applyColorTransform();
    }

    private boolean checkLife() {
        if (isPlay() && PathUtils.isEqual(fireMonitor.getState(), "on")) {
            return true;
        }
        // Debug flags keep the smoke on outside its windows and even while the part is not
        // playing.
        return DEBUG || Flags.debug;
    }

    private void validateLife() {
        boolean isOn = checkLife();
        // Returns early when the smoke is already in the wanted state, so repeated calls do not
        // clear or repopulate puffs.
        if (smoke.getPlay() == isOn) {
            return;
        }
        if (!isOn) {
            smoke.clearPuffs();
        }
        if (isOn) {
            smoke.populate();
        }
        smoke.setPlay(isOn);
    }

    private static boolean DEBUG;
    private static final float DEFAULT_TEMPERATURE = 10.0F;

    public static final Companion Companion = new Companion();

    public static final void add(LandscapePart parent, float x, float y, float distance) {
        Companion.add(parent, x, y, distance);
    }

    public static final class Companion {
        private Companion() {
        }

        public final void add(LandscapePart parent, float x, float y, float distance) {
            // When smoke is disabled globally, no part is created at all.
            if (Landscape2.Companion.isSmokeDisabled()) {
                return;
            }
            HouseSmokePart part = new HouseSmokePart(distance);
            part.setLocation(x, y);
            parent.add(part);
        }

        public final boolean getDEBUG() {
            return HouseSmokePart.DEBUG;
        }

        public final void setDEBUG(boolean value) {
            HouseSmokePart.DEBUG = value;
        }
    }
}
