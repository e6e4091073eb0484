package app.landscape.ambient;

import java.util.ArrayList;
import java.util.Arrays;

import app.core.textures.CoreView;
import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;

import lib.android.util.PathUtils;

import rs.lib.mp.Flags;
import rs.lib.mp.display.SpriteTree;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.SchedulePoint;
import rs.lib.mp.time.Timeline;

import yo.lib.gl.effects.smoke.HouseSmoke;

/**
 * Shows chimney smoke for a house at set times of day. A Timeline carries the on/off schedule
 * bound to the landscape moment, and its signal calls validateLife, which starts or stops the
 * HouseSmoke emitter. update() feeds wind and temperature into the emitter, recolors it and
 * repopulates puffs when wind changes. The emitter plays only when the part plays and the schedule
 * says on, or when forceOn is set.
 */
public class SmokePart extends LandscapePart {
    /**
     * In debug builds this makes checkLife pass at all hours.
     */
    private static boolean forceOn = Flags.debug;

    public SmokePart() {
        super("smoke");
    }

    @Override
    protected void doStart() {
        timeline = new Timeline();
        // Smoke is on 07:00–10:00, 14:00–about 16:05 (0.083 h is 5 minutes) and 19:00–20:00, and
        // off at other times.
        timeline.setSchedule(new ArrayList<>(Arrays.asList(
                new SchedulePoint(7, "on"),
                new SchedulePoint(10, "off"),
                new SchedulePoint(14, "on"),
                new SchedulePoint(16.083f, "off"),
                new SchedulePoint(19, "on"),
                new SchedulePoint(20, "off")
        )));
        timeline.setMoment(getContext().time.moment);

        SpriteTree stage = CoreView.getThreadInstance().getCoreTexturesRepo().landscapeShareTask.helper;
        smoke = new HouseSmoke(stage.getTexturesForKey("Puff2"));

        // The 153 offset is in vector units, so it is scaled like the size below.
        smoke.setX(153 * getVectorScale());
        smoke.setY(0);
        float scale = getVectorScale();
        smoke.setScaleX(scale);
        smoke.setScaleY(scale);
    }


    @Override
    protected void doAttach() {
        getContainer().addChild(smoke);
        timeline.signal.add(contextListener);
        update();
        // Starts playing at once only if the schedule is on; later schedule changes arrive through
        // contextListener.
        smoke.setPlay(isPlay() && checkLife());
    }

    @Override
    protected void doDetach() {
        getContainer().removeChild(smoke);
        timeline.signal.remove(contextListener);
    }

    @Override
    protected void doDispose() {
        // Null checks let dispose run before doStart or a second time.
        if (timeline != null) {
            timeline.dispose();
            timeline = null;
        }
        if (smoke != null) {
            smoke.dispose();
            smoke = null;
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.weatherChanged) {
            update();
            return;
        }

        if (delta.lightChanged) {
            updateLight();
        }
    }

    private boolean checkLife() {
        return PathUtils.equalsName(timeline.getCurrentLabel(), "on") || forceOn;
    }

    private LibEventListener timeListener = (e) -> {
        validateLife();
    };

    private void update() {
        float windSpeed = getContext().getWindSpeed();
        if (Float.isNaN(windSpeed)) {
            windSpeed = 0;
        }

        float temperature = getContext().getLocationRenderer().temperature.getValue();
        // NaN inputs fall back to no wind and 10 degrees; debug builds fix the temperature at 5.
        if (Float.isNaN(temperature)) temperature = 10;
        if (Flags.debug) {
            temperature = 5;
        }
        smoke.setTemperature(temperature);
        updateLight();

        boolean needPopulate = false;

        // Puffs are rebuilt only when wind speed actually changes and the smoke is live, so puffs
        // already emitted follow the new wind.
        if (smoke.getWindSpeed() != windSpeed) {
            needPopulate = true;
            smoke.setWindSpeed(windSpeed);
        }
        if (checkLife() && needPopulate) {
            smoke.clearPuffs();
            smoke.populate();
        }

        validateLife();
    }

    private void updateLight() {
        // Winter selects the snow ground type; the house's light distance keeps smoke and house
        // shaded alike.
        String groundType = "winter".equals(getContext().getLocationInfo().getSeasonId()) ? "snow" : "ground";
        float[] ct = smoke.requestColorTransform();
        getContext().fillColorTransform(ct, IndoorLightsPart.distance, groundType);
        smoke.applyColorTransform();
    }

    private void validateLife() {
        boolean isOn = isPlay() && checkLife();
        // No work when the emitter already matches the wanted state; otherwise old puffs are
        // cleared, and new ones are seeded only when turning on.
        if (smoke.getPlay() == isOn) {
            return;
        }
        smoke.clearPuffs();
        if (isOn) {
            smoke.populate();
        }
        smoke.setPlay(isOn);
    }

    @Override
    protected void doPlay(boolean value) {
        // Play toggles reuse existing puffs rather than clearing them.
        smoke.setPlay(value && checkLife());
    }

    private LibEventListener contextListener = (e) -> validateLife();

    private Timeline timeline;
    private HouseSmoke smoke;
}
