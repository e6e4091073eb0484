package yo.lib.gl.effects.sheep;

import app.landscape.LandscapeView;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.strings.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapeActor;

/**
 * One grazing sheep: it stands for a few seconds, then takes a few steps to a nearby spot of the
 * pasture, turning the way it goes.
 */
public class Sheep extends LandscapeActor {
    /**
     * Walking speed, vector units per ms.
     */
    private static final float SPEED = 0.004f;
    private static final float STEP_RADIUS = 30f;

    private final SheepFlock flock;
    private long standLeftMs;
    private float targetX;
    private float targetY;
    private boolean isWalking;

    public Sheep(SheepFlock flock, LandscapeView landscapeView, DisplayObject shape) {
        super(landscapeView, shape);
        this.flock = flock;
        standLeftMs = (long) RandomUtil.randomFloat(0f, 10000f);
    }

    public final SheepFlock getFlock() {
        return flock;
    }

    @Override
    public void tick(long dt) {
        super.tick(dt);
        if (isDisposed() || !isPlay()) return;
        if (!isWalking) {
            standLeftMs -= dt;
            if (standLeftMs <= 0) pickStep();
            return;
        }
        float step = SPEED * flock.vectorScale * dt;
        float dx = targetX - getWorldX();
        float dy = targetY - getWorldY();
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        if (d <= step) {
            setWorldX(targetX);
            setWorldY(targetY);
            isWalking = false;
            standLeftMs = (long) RandomUtil.randomFloat(3000f, 15000f);
            return;
        }
        setWorldX(getWorldX() + dx / d * step);
        setWorldY(getWorldY() + dy / d * step);
    }

    private void pickStep() {
        float r = STEP_RADIUS * flock.vectorScale;
        float x = getWorldX() + RandomUtil.randomFloat(-r, r);
        float y = getWorldY() + RandomUtil.randomFloat(-r / 3, r / 3);
        if (!flock.contains(x, y)) {
            // Stays put outside the pasture and tries again later.
            standLeftMs = 2000;
            return;
        }
        targetX = x;
        targetY = y;
        setDirection(x < getWorldX() ? 1 : 2);
        isWalking = true;
    }
}
