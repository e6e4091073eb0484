package yo.lib.gl.stage.landscape.parts.garland;

import app.calendar.HolidayVisibility;
import app.landscape.LandscapePart;
import app.landscape.region.context.LandscapeDelta;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Ticker;

/**
 * Holiday garland: its dob is shown only while the holidays make garlands visible, and its lamps
 * (the dob's children) are switched by style. Style 1 blinks all lamps together, off for
 * offPhase of each period; style 2 keeps them lit; any other style runs the lamps, odd and even
 * lamps taking turns, each turn lasting frameFraction of the period.
 */
public class GarlandPart extends LandscapePart {
    public long period = 1000;
    public float offPhase = 0.5f;
    public float frameFraction = 0.25f;
    private int style = 2;
    private long time;
    private Ticker ticker;

    public GarlandPart(String path) {
        super(path);
    }

    private final LibEventListener<Object> onGarlandsVisibilityChange = new LibEventListener<Object>() {
        @Override
        public void onEvent(Object e) {
            update();
        }
    };

    private final LibEventListener<LibEvent> onTick = new LibEventListener<LibEvent>() {
        @Override
        public void onEvent(LibEvent e) {
            time += ticker.deltaMs;
            updateLamps();
        }
    };

    public final int getStyle() {
        return style;
    }

    public final void setStyle(int style) {
        this.style = style;
        if (isAttached) update();
    }

    @Override
    protected void doAttach() {
        getContext().getHolidays().garlandsVisibilityEvents.add(onGarlandsVisibilityChange);
        update();
    }

    @Override
    protected void doDetach() {
        getContext().getHolidays().garlandsVisibilityEvents.remove(onGarlandsVisibilityChange);
        setTicking(false);
    }

    @Override
    protected void doPlay(boolean value) {
        update();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.allChanged || delta.lightChanged) {
            updateLight();
        }
    }

    private boolean isGarlandVisible() {
        HolidayVisibility holidays = getContext().getHolidays();
        return holidays.isGarlandsVisible();
    }

    private void update() {
        DisplayObject dob = this.dob;
        if (dob == null) return;
        boolean visible = isGarlandVisible();
        dob.setVisible(visible);
        // Lamps move only while the garland is seen, the landscape plays and the style animates.
        setTicking(visible && isPlay() && style != 2);
        if (visible) {
            updateLight();
            updateLamps();
        }
    }

    private void setTicking(boolean value) {
        if ((ticker != null) == value) return;
        if (value) {
            ticker = getContext().ticker;
            ticker.onTick.add(onTick);
        } else {
            ticker.onTick.remove(onTick);
            ticker = null;
        }
    }

    private void updateLight() {
        DisplayObject dob = this.dob;
        if (dob == null) return;
        float[] ct = dob.requestColorTransform();
        getContext().drawSky(ct, getDistance(), "light");
        dob.applyColorTransform();
    }

    private void updateLamps() {
        if (!(dob instanceof DisplayObjectContainer)) return;
        DisplayObjectContainer container = (DisplayObjectContainer) dob;
        int n = container.getChildren().size();
        if (style == 2 || period <= 0) {
            for (int i = 0; i < n; i++) container.getChildAt(i).setVisible(true);
            return;
        }
        float phase = (time % period) / (float) period;
        if (style == 1) {
            boolean on = phase >= offPhase;
            for (int i = 0; i < n; i++) container.getChildAt(i).setVisible(on);
            return;
        }
        // Running lights: the turn index flips odd and even lamps every frameFraction of a period.
        int turn = frameFraction <= 0 ? 0 : (int) (phase / frameFraction);
        for (int i = 0; i < n; i++) {
            container.getChildAt(i).setVisible((i + turn) % 2 == 0);
        }
    }
}
