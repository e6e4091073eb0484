package lib.core.display.actor;

import app.landscape.LandscapeView;
import app.timeline.TrackStack;

import yo.lib.gl.stage.landscape.LandscapeActor;

/**
 * A landscape actor animated by named tracks (only the selected track is shown) that can walk
 * along x: while walking it moves walkSpeed (pixels per ms) in its direction on every tick.
 */
public class WalkingActor extends LandscapeActor {
    public float walkSpeed;
    private final TrackStack trackStack;
    private boolean isWalking;

    public WalkingActor(LandscapeView landscapeView, TrackStack trackStack) {
        super(landscapeView, trackStack);
        this.trackStack = trackStack;
    }

    public final TrackStack getTrackStack() {
        return trackStack;
    }

    public final boolean isWalking() {
        return isWalking;
    }

    public final void setWalking(boolean value) {
        isWalking = value;
    }

    @Override
    public void tick(long dt) {
        super.tick(dt);
        if (!isWalking || !isPlay()) return;
        setWorldX(getWorldX() + getDirectionSign() * walkSpeed * dt);
    }
}
