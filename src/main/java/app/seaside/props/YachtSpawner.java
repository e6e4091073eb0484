/*
 * Keeps a number of yachts sailing during the day, with the count set by temperature and fog. A
 * Timeline created in doStart holds a "wake" marker at sunrise and a "sleep" marker one hour after
 * sunset; phase changes and day changes call update. update recomputes the target count and the
 * wake state, and on any change clears every yacht, repopulates at random positions if active, and
 * rearms the timer. The spawn timer and recycleYacht top up toward the target from the channel
 * edges, and doStart must run before doAttach because phases is used there.
 */
package app.seaside.props;

import java.util.ArrayList;

import app.weather.Weather;
import app.landscape.region.context.LandscapeDelta;
import app.landscape.LandscapePart;

import lib.android.util.PathUtils;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.solar.RiseSet;
import rs.lib.mp.strings.MathUtil;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Timeline;
import rs.lib.mp.time.PhaseMarker;
import rs.lib.mp.time.Timer;

public class YachtSpawner extends LandscapePart {

    /**
     * wakeActive caches whether yachts should sail; wakeCount is the target number of yachts.
     */
    private boolean wakeActive;
    private int wakeCount;
    private Timeline phases;
    private Timer spawnTimer;
    private LibEventListener<LibEvent> spawnListener = (LibEvent e) -> {
        YachtPart yacht = createYacht();
        if (yacht != null) yacht.launchFromEdge();
        updateNextSpawn();
    };

    public YachtSpawner() {
        wakeActive = false;
        wakeCount = 0;
        spawnTimer = new Timer(1000, 1);// sec in 1/1000 unit as timer expects it
    }

    private YachtPart createYacht() {
        return createYacht(-1);
    }

    /**
     * -1 picks a random channel; a part whose dob is null after add is removed and null returned.
     */
    private YachtPart createYacht(int type) {
        if (type == -1) {
            type = randomYachtType();
        }
        YachtPart yacht = new YachtPart(type);
        this.add(yacht);
        if (yacht.dob == null) {
            this.remove(yacht);
            yacht = null;
        }

        return yacht;
    }

    private LibEventListener<LibEvent> sceneListener = (LibEvent e) -> {
        update();
    };


    private int computeWakeCount() {
        int wakeCount = 0;
        Weather weather = context.getWeather();
        float waterTemperature = weather.temperature.getValue();
        if (Float.isNaN(waterTemperature)) {
            // An unknown temperature is treated as 10 degrees.
            waterTemperature = 10;
        }
        if (waterTemperature <= 0) {
            wakeCount = 0;
        } else {
            // 1..30 degrees maps to 1..7 yachts; e.g. 15.5 gives 1 + 14.5/29 * 6 = 4, and 0.5
            // gives 0.897, which rounds to 1.
            wakeCount = Math.round(MathUtil.map(waterTemperature, 1, 30, 1, 7));
            boolean foggy = "fog".equals(weather.sky.mist.value);
            if (foggy) wakeCount = 0;
        }
        return wakeCount;
    }


    /**
     * Returns true only in the "wake" phase with a nonzero target, so it depends on wakeCount
     * already being current.
     */
    private boolean isWakeActive() {
        String phaseName = phases.getCurrentPhase();
        boolean waking = PathUtils.equal(phaseName, "wake");
        if (!waking) return false;
        boolean validate = wakeCount != 0;
        return validate;
    }

    // random channel index for a new yacht
    private int randomYachtType() {
        float x = (float) Math.random();
        int result;
        // 20% channel 2, 40% channel 1 and 40% channel 0; slot 3, used by motor vessels, is never
        // chosen.
        if (x < 0.2f) result = 2;
        else if (x < 0.6f) result = 1;
        else result = 0;
        return result;
    }

    private void updateTimes() {
        RiseSet s = context.getLocationInfo().getSunRiseSet();
        long sunrize = s.getSunrise();
        long sunset = s.getSunset();
        ArrayList<PhaseMarker> markers = new ArrayList<>();
        // Marker times are in hours. When either sunrise or sunset is 0, the timeline gets an
        // empty marker list.
        if (sunrize != 0 && sunset != 0) {
            markers.add(new PhaseMarker(Clock.timeToHours(sunset) + 1, "sleep"));
            markers.add(new PhaseMarker(Clock.timeToHours(sunrize), "wake"));
        }
        phases.setMarkers(markers);
    }

    private void populate() {
        for (int i = 0; i < wakeCount; i++) {
            YachtPart yacht = createYacht();
            // Launching at a random x makes the yachts appear already mid-crossing rather than
            // entering.
            if (yacht != null) yacht.launch(true);
        }
    }

    private void update() {
        boolean invalidate = false;
        // The count goes first: isWakeActive reads it.
        int wc = computeWakeCount();
        if (wakeCount != wc) {
            wakeCount = wc;
            invalidate = true;
        }

        boolean wa = isWakeActive();
        if (wakeActive != wa) {
            wakeActive = wa;
            invalidate = true;
        }

        if (invalidate) {
            // Any change discards every yacht rather than adjusting to the new count.
            removeAll();
            if (wakeActive) populate();
            updateNextSpawn();

        }
    }

    private void updateNextSpawn() {
        boolean validate = isPlay() && wakeActive && wakeCount > this.children.size();// if vessel expect to spawn
        spawnTimer.stop();
        if (!validate) return;

        float scale = getVectorScale();
        float speed = Math.abs(currentSpeed() * scale);
        // E.g. wind 4 gives currentSpeed 0.8; at scale 1 the travel time is 1.25, and with
        // wakeCount 4 the delay is 50 * 1.25 * 1000 / 4 = 15625 ms.
        float travelTime = 1 / speed;
        long time = (long) (50 * travelTime * 1000 / wakeCount); // sec in 1/1000 unit as timer expects it
        spawnTimer.setDelay(time);
        spawnTimer.reset();
        spawnTimer.start();
    }

    @Override
    protected void doAttach() {
        // Same order as update: markers first, then the count, then the wake state that reads it.
        updateTimes();
        wakeCount = computeWakeCount();
        wakeActive = isWakeActive();
        if (wakeActive) populate();
        phases.changeSignal.add(sceneListener);
        spawnTimer.onTick.add(spawnListener);
        updateNextSpawn();
    }

    @Override
    protected void doDetach() {
        removeAll();
        phases.changeSignal.remove(sceneListener);
        spawnTimer.onTick.remove(spawnListener);
        spawnTimer.stop();
    }

    @Override
    protected void doDispose() {
        if (phases != null) phases.dispose();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.dayChanged) {
            updateTimes();
            this.update();
        }
    }

    @Override
    protected void doPlay(boolean play) {
        updateNextSpawn();
    }

    @Override
    protected boolean doSpecialEvent(String name) {
        // This named event spawns a yacht from the edge without the target check or a timer reset.
        if (PathUtils.equal(name, "q")) {
            YachtPart yacht = createYacht();
            if (yacht != null) yacht.launchFromEdge();
            return true;
        }
        return false;
    }

    @Override
    protected void doStart() {
        // Created here because doAttach, doDetach and isWakeActive all use phases.
        phases = new Timeline(context.moment);
    }

    float currentSpeed() {
        float windSpeed = context.getWindSpeed();
        // Wind below 4 in magnitude is raised to 4 with its sign kept, and zero becomes -4.
        if (Math.abs(windSpeed) < 4) {
            if (windSpeed > 0) windSpeed = 4;
            else windSpeed = -4;
        }
        // Signed square of the wind times 0.05; e.g. wind -6 gives -1.8, and wind 2 is raised to 4
        // and gives 0.8.
        float speed = windSpeed * Math.abs(windSpeed) * 0.05f;
        return speed;
    }

    public SeaLandscapePart getSea() {
        return (SeaLandscapePart) this.parent;
    }

    void recycleYacht(YachtPart part) {
        // Called by a yacht whose crossing has finished.
        part.dispose();
        // The finished yacht is replaced at once while below target, without waiting for the
        // timer; replacement is not checked for null.
        if (wakeCount > this.children.size()) {
            YachtPart replacement = createYacht();
            replacement.launchFromEdge();
        }
    }
}
