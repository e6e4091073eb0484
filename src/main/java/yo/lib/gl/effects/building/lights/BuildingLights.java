package yo.lib.gl.effects.building.lights;

import java.util.Random;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Moment;

import yo.lib.mp.model.location.LocationInfo;

/**
 * Windows of the distant town lighting up in the evening and going dark one by one at night.
 * Each window has its own hours, drawn from a random sequence seeded by the location, so a town
 * keeps its pattern: it lights up between 17 and 19 o'clock, goes dark between 21 and 1 o'clock,
 * and some windows light up again in the morning from 6 to 8 o'clock.
 */
public class BuildingLights extends DisplayObjectContainer {
    private static final float MORNING_END = 8f;

    public final BuildingWindowSheet windowSheet;
    private Moment moment;
    private LocationInfo locationInfo;
    private float[] eveningOn;
    private float[] nightOff;
    private float[] morningOn;
    private boolean isPlay;

    private final LibEventListener<LibEvent> onMomentChange = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            update();
        }
    };

    public BuildingLights(int windowCount) {
        windowSheet = new BuildingWindowSheet(windowCount);
        addChild(windowSheet);
    }

    public final void setMoment(Moment value) {
        if (moment == value) return;
        if (moment != null) moment.onChange.remove(onMomentChange);
        moment = value;
        if (moment != null) moment.onChange.add(onMomentChange);
        update();
    }

    public final void setLocationInfo(LocationInfo value) {
        if (locationInfo == value) return;
        locationInfo = value;
        eveningOn = null;
        update();
    }

    public final void setPlay(boolean value) {
        isPlay = value;
    }

    public final boolean isPlay() {
        return isPlay;
    }

    /**
     * Tints the windows with the light transform of the landscape air.
     */
    public final void updateAirColorTransform(float[] ct) {
        windowSheet.setColorTransform(ct);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        setMoment(null);
        super.doBeforeChildrenDispose();
    }

    private void randomiseHours() {
        int n = windowSheet.getWindowCount();
        long seed = locationInfo != null ? locationInfo.getId().hashCode() : 0;
        Random random = new Random(seed);
        eveningOn = new float[n];
        nightOff = new float[n];
        morningOn = new float[n];
        for (int i = 0; i < n; i++) {
            eveningOn[i] = 17 + 2 * random.nextFloat();
            // Off between 21 and 25, i.e. 1 o'clock next night.
            nightOff[i] = 21 + 4 * random.nextFloat();
            // About a third of the windows light up in the morning; NaN leaves a window dark.
            morningOn[i] = random.nextFloat() < 0.33f ? 6 + 2 * random.nextFloat() : Float.NaN;
        }
    }

    private void update() {
        if (moment == null || !windowSheet.isComplete()) return;
        if (eveningOn == null || eveningOn.length != windowSheet.getWindowCount()) randomiseHours();
        float hour = (moment.getLocalTime() % 86400000L) / 3600000f;
        if (hour < 0) hour += 24;
        for (int i = 0, n = windowSheet.getWindowCount(); i < n; i++) {
            windowSheet.setWindowOn(i, isOn(i, hour));
        }
    }

    private boolean isOn(int i, float hour) {
        float off = nightOff[i];
        if (hour >= eveningOn[i] && hour < Math.min(off, 24)) return true;
        // Windows going dark after midnight stay lit in the small hours.
        if (off > 24 && hour < off - 24) return true;
        float morning = morningOn[i];
        return !Float.isNaN(morning) && hour >= morning && hour < MORNING_END;
    }
}
