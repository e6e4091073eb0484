package yo.lib.gl.town.clock;

import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.lib.mp.model.location.moment.ChangeFlags;

/**
 * A street clock on a house: its "hourHand" and "minuteHand" children show the local time of the
 * landscape and follow every change of the moment.
 */
public class ClockPart extends LandscapePart {
    private static final double FULL_TURN = Math.PI * 2;

    public ClockPart(String path, float distance) {
        super(path);
        setDistance(distance);
    }

    @Override
    protected void doAttach() {
        updateTime();
        updateLight();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged) {
            updateTime();
            updateLight();
            return;
        }
        ChangeFlags changes = delta.momentModelDelta;
        if (changes != null && changes.moment) {
            updateTime();
        }
        if (delta.lightChanged) {
            updateLight();
        }
    }

    private void updateTime() {
        if (!(dob instanceof DisplayObjectContainer)) return;
        DisplayObjectContainer clock = (DisplayObjectContainer) dob;
        float hour = context.timeModel.getLocalRealHour();
        // Hands turn clockwise from 12 o'clock; the hour hand makes one turn in 12 hours, e.g.
        // 3:30 puts it at 7/24 of a turn and the minute hand at half a turn.
        DisplayObject hourHand = clock.getChildByNameOrNull("hourHand");
        if (hourHand != null) {
            hourHand.setRotation((float) ((hour % 12) / 12 * FULL_TURN));
        }
        DisplayObject minuteHand = clock.getChildByNameOrNull("minuteHand");
        if (minuteHand != null) {
            minuteHand.setRotation((float) ((hour % 1) * FULL_TURN));
        }
    }

    private void updateLight() {
        if (dob == null) return;
        setDistanceColorTransform(dob, getDistance());
    }
}
