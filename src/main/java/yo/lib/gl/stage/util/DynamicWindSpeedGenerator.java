/*
 * Produces a float that wanders around a base value. While playing, a timer ticks at the frame
 * delay, and each tick moves the value from its last target toward a random target within the
 * radius, dispatching onChange. The offset grows with elapsed time through the interpolation
 * functor; once it passes the target, the value snaps to it and a new random target is drawn.
 * Changing the base, radius or fps, or stopping, marks the interpolation invalid, so the next tick
 * restarts it from the base value.
 */
package yo.lib.gl.stage.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import rs.lib.mp.Logger;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Timer;

/**
 * Use this class to get dynamic quasi random changing values around a base value.
 */
public final class DynamicWindSpeedGenerator {
    private float baseValue;
    private float hiRaduis;
    private float loRadius;
    private float nextValue;
    /**
     * NaN marks the interpolation as invalid; the next tick then starts a new one from the base
     * value.
     */
    private float lastValue = Float.NaN;
    private long lastTime;
    private float value;
    private final Timer timer;
    // the same listener instance is added in the constructor and removed in dispose()
    private final Function1<Event, Unit> tickListener = event -> {
        interpolationTick(event);
        return Unit.INSTANCE;
    };
    private boolean isPlay;
    private float fps = 25;
    private InterpolationFunctor interpolationFunctor = new SimpleInterpolationFunctor(1, 5);
    // debug fields
    private boolean isDebug;
    private float debugDv = 0.05f;

    public DynamicWindSpeedGenerator() {
        setRadius(2);
        // Starts with 40 ms scaled by density, the same delay validateDelay gives for the default
        // 25 fps.
        timer = new Timer((long)(40 * Logger.density));
        timer.tickFlow.addListener(tickListener);
    }

    public final void dispose() {
        timer.tickFlow.removeListener(tickListener);
        timer.stop();
    }

    public final float getBaseValue() {
        return this.baseValue;
    }

    public final InterpolationFunctor getInterpolationFunctor() {
        return this.interpolationFunctor;
    }

    public final float getValue() {
        return this.value;
    }

    public final boolean isPlay() {
        return this.isPlay;
    }

    /**
     * Moves the value by a fixed step per tick and reverses the step once the next value would
     * exceed 10 in magnitude; the reversal already applies to the step taken on that same tick.
     */
    private void debugInterpolationTick() {
        float tvalue = this.value + this.debugDv;
        if(Math.abs(tvalue) > 10) {
            this.debugDv = -this.debugDv;
        }

        this.value += this.debugDv;
        this.dispatchValueChange();
    }

    private void dispatchValueChange() {
        onChange.dispatch(null);
    }

    private float getMax() {
        return this.baseValue + this.hiRaduis;
    }

    private float getMin() {
        return this.baseValue - this.loRadius;
    }

    private void interpolationTick(Event e) {
        if(this.isDebug) {
            this.debugInterpolationTick();
        } else if(Float.isNaN(this.lastValue)) {
            this.startInterpolation(this.baseValue);
        } else {
            long lastTime = this.lastTime;
            // Seconds since the current interpolation began are mapped to an offset, which is
            // negated when the target lies below the start value.
            float dt = (Clock.now() - lastTime) / 1000f;
            float interpolationTime = interpolationFunctor.f(dt);
            if(nextValue - lastValue < 0.0f) {
                interpolationTime = -interpolationTime;
            }

            value = lastValue + interpolationTime;
            // Example with the default functor (1, 5), start 3 and target 1: at 0.4 s the offset
            // is 0.4 + 5*0.16/2 = 0.8, so value is 2.2; at 0.8 s it is 2.4, more than the distance
            // 2, so value snaps to 1 and a new interpolation starts from there.
            if(Math.abs(interpolationTime) > Math.abs(nextValue - lastValue)) {
                this.value = this.nextValue;
                this.dispatchValueChange();
                this.startInterpolation(this.value);
            } else {
                this.dispatchValueChange();
            }
        }
    }

    private void invalidateInterpolation() {
        lastValue = Float.NaN;
    }

    private void setHiRaduis(float hiRaduis) {
        if(this.hiRaduis == hiRaduis) {
            return;
        }

        this.hiRaduis = hiRaduis;
        this.invalidateInterpolation();
    }

    private void setLoRadius(float loRadius) {
        if(this.loRadius == loRadius) {
            return;
        }

        this.loRadius = loRadius;
        this.invalidateInterpolation();
    }
    /**
     * Sets base value - center of the interpolation radius.
     */
    public final void setBaseValue(float v) {
        if(Float.isNaN(v)) {
            Logger.error("v is NaN");
            return;
        }
        if(this.baseValue == v) {
            return;
        }
        baseValue = v;
        // The current value jumps to the new base at once, without an onChange dispatch.
        value = v;
        invalidateInterpolation();
    }

    public final void setFps(float value) {
        if(this.fps == value) {
            return;
        }

        this.fps = value;
        this.validateDelay();
        this.invalidateInterpolation();
    }

    public final void setInterpolationFunctor(InterpolationFunctor value) {
        this.interpolationFunctor = value;
    }

    public final void setPlay(boolean value) {
        if(this.isPlay == value) {
            return;
        }

        this.isPlay = value;
        this.validateTimer();
    }

    public final void setRadius(float value) {
        if(this.hiRaduis == value && this.loRadius == value) {
            return;
        }

        this.setHiRaduis(value);
        this.setLoRadius(value);
        // Both sides of the radius get the same value, so the range is symmetric about the base.
        this.invalidateInterpolation();
    }

    private void startInterpolation(float value) {
        lastValue = value;
        lastTime = Clock.now();
        double low = getMin();
        double delta = getMax() - getMin();
        // The target is drawn uniformly from the current range; example: base 10 with radius 2
        // gives a target in [8, 12).
        nextValue = (float)(low + Math.random() * delta);
    }

    private void validateDelay() {
        // Delay in ms per frame scaled by density, taken as the larger of 0 and the scaled value.
        // Example: 25 fps, density 1 gives 40 ms; fps 0 yields an infinite val.
        float val = 1000 / fps;
        long delay = (long)kotlin.ranges.RangesKt.coerceAtLeast(0.0F, val * Logger.density);
        timer.setDelay(delay);
    }

    /**
     * Stopping also invalidates the interpolation, so playing again starts fresh from the base
     * value instead of continuing from a stale start time.
     */
    private void validateTimer() {
        boolean toRun = isPlay;
        if(timer.isRunning() == toRun) {
            return;
        }

        if(toRun) {
            timer.start();
        } else {
            timer.stop();
        }

        if(!toRun) {
            this.invalidateInterpolation();
        }
    }

    /**
     * Maps the time elapsed since the last value to an offset from it.
     */
    public static abstract class InterpolationFunctor {
        private float velocity;
        private float acceleration;

        public InterpolationFunctor(float velocity, float acceleration) {
            this.velocity = velocity;
            this.acceleration = acceleration;
        }

        public abstract float f(float time);

        public final float getA() {
            return this.acceleration;
        }

        public final float getV() {
            return this.velocity;
        }

        public final void setA(float value) {
            this.acceleration = value;
        }

        public final void setV(float value) {
            this.velocity = value;
        }
    }

    public static final class SimpleInterpolationFunctor extends InterpolationFunctor {


        public SimpleInterpolationFunctor(float velocity, float acceleration) {
            super(velocity, acceleration);
        }

        @Override
        public float f(float time) {
            // Distance covered under constant acceleration, v*t + a*t*t/2; with v 1 and a 5, one
            // second gives 3.5.
            return this.getV() * time + this.getA() * time * time / 2.0F;
        }
    }

    /**
     * Dispatched with a null payload after each value change made by a tick.
     */
    public EventFlow<Object> onChange = new EventFlow<>(false, 1, null);
}
