/*
 * Animates one property of a target object over time, driven by the stage's ticker. The factory
 * builds an Animator for a target and PropertyAccessor. The caller then supplies end values
 * through setFloatValue, setValue or setDriver, and start() registers a tick function; with zero
 * delay it also fires start listeners and applies progress 0 at once. Each tick, onFrame calls
 * advance, which turns elapsed time into a fraction, handles repeats and hands the interpolated
 * progress to the PropertyValuesHolder driver that writes the target. When advance reports
 * completion, stopTicking unregisters and fires end listeners; the valid flag marks when the
 * driver must re-read the target's start value.
 */
package rs.lib.mp.animator;

import java.util.ArrayList;

import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.thread.ThreadController;

public final class Animator extends Animation2 {
    /**
     * Maps the linear animation fraction to the progress passed to the driver.
     */
    private Interpolator interpolator;

    /**
     * Clock time in millis that corresponds to fraction 0; advance shifts it forward by one
     * duration per repeat, and setStartTime rewinds it to seek.
     */
    private long startTime;

    /*
     Number of repeats; -1 repeats indefinitely.
     */
    private int repeatCount;
    /**
     * Length of one iteration in millis; zero makes advance jump straight to fraction 1.
     */
    private long duration;

    /*
     False when the driver has to be set up for the target again.
     */
    private boolean valid;

    /*
     Whether the animation currently plays backward.
     */
    private boolean reversed;
    /**
     * Repeats already taken; advance stops once this reaches repeatCount, unless repeatCount is
     * -1.
     */
    private int iteration;
    /**
     * 0 means timing has not begun (the next advance takes the clock as start), 1 means playing, 2
     * means positioned by setStartTime; advance applies progress only in 1 and 2.
     */
    private int state;
    /**
     * Only a zero delay makes startAnimation seek and fire start listeners immediately.
     */
    private long delay;
    /**
     * Seek offset recorded by setStartTime, or -1 for none; the first advance from state 0
     * subtracts it from the clock and clears it.
     */
    private long pauseTime;
    private boolean running;
    private boolean ended;
    /**
     * True between firing start listeners and firing end listeners; it keeps isRunning true and
     * gates the cancel and end callbacks.
     */
    private boolean listenersPending;
    private float progress;

    /**
     * Supplies the ticker that drives frames; the constructor requires both it and its ticker to
     * be non-null.
     */
    private final ThreadController stage;

    /**
     * Kept so that a driver created later by setValue receives it as well.
     */
    private Evaluator<Object> evaluator;
    private Object target;
    private final PropertyAccessor<?, ?> property;
    /**
     * Computes the animated value from progress and writes it into target; setProgress and
     * applyValue throw without it.
     */
    private PropertyValuesHolder driver;

    /**
     * Repeat mode; 2 reverses the direction on each repeat.
     */
    private final int repeatMode;

    public static final Factory factory = new Factory();

    public final static class Factory {
        private Factory() {
        }

        public final Animator create(Object target, PropertyAccessor<?, ?> property) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(target, "target");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(property, "property");
            return new Animator(target, property);
        }

        /**
         * Same as create, then installs the evaluator, which is stored even when no driver exists
         * yet, so later setValue calls use it.
         */
        public final Animator createWithEvaluator(Object target, PropertyAccessor<?, ?> property, Evaluator<?> evaluator) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(target, "target");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(property, "property");
            Animator animator = new Animator(target, property);
            applyEvaluator(animator, evaluator);
            return animator;
        }
    }


    private Animator(Object target, PropertyAccessor<?, ?> property) {
        this.property = property;
        pauseTime = -1;
        duration = 300;
        repeatMode = 1;
        interpolator = defaultInterpolator;
        ThreadController stage = PlatformKt.getPlatformFactory();
        if (stage == null) throw new IllegalStateException("Required value was null.");
        this.stage = stage;
        this.target = target;

        // Construction is refused when the controller has no ticker, since start and stop register
        // and remove frame callbacks there.
        if (this.stage.getTicker() == null) {
            throw new RuntimeException("Unexpected thread");
        }
    }

    private static final Interpolator defaultInterpolator = new AccelerateDecelerateInterpolator();

    /**
     * Unregisters the frame callback and returns to state 0, then fires onAnimationEnd only if
     * start was announced, iterating a copy so listeners may add or remove themselves.
     */
    private final void stopTicking() {
        EventFlow eventFlow = this.stage.getTicker();
        if (eventFlow == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // A fresh function object is passed to remove; it carries the same receiver, name and
        // signature as the one added in startAnimation.
        TickFunction f = new TickFunction(this);
        eventFlow.remove(f);
        this.state = 0;
        ArrayList<AnimationListener> listeners = this.listeners;
        if (this.listenersPending && (listeners != null)) {
            ArrayList<AnimationListener> list = new ArrayList(listeners);
            for (int i = 0, n = list.size(); i < n; i++) list.get(i).onAnimationEnd(this);
        }
        this.listenersPending = false;
        this.running = false;
    }

    /**
     * Fires onAnimationCancel only when timing has begun and start was announced, then stops,
     * which also fires onAnimationEnd; an animation that was never started is left alone.
     */
    @Override
    public void cancel() {
        if (this.state != 0) {
            ArrayList<AnimationListener> listeners = this.listeners;
            if (this.listenersPending && (listeners != null)) {
                for (AnimationListener listener : new ArrayList<AnimationListener>(listeners)) listener.onAnimationCancel(this);
            }
        }
        if (this.state != 0 || this.listenersPending) {
            stopTicking();
        }
    }

    @Override
    public void start() {
        this.startAnimation(false);
    }

    /**
     * A second start while running is only logged, not refused, and resets iteration and
     * direction.
     */
    private final void startAnimation(boolean playBackward) {
        if (this.isRunning()) {
            Logger.logSevere("start while running");
        }

        reversed = playBackward;
        iteration = 0;
        state = 0;
        running = true;
        ended = false;
        // State is 0 here, so getElapsedTime yields 0, and setStartTime(0) sets up the driver,
        // records pauseTime 0, moves to state 2 and applies progress 0; state is then put back to
        // 0 so the first tick restarts the clock from that frame.
        if (delay == 0) {
            setStartTime(getElapsedTime());
            state = 0;
            listenersPending = true;
            ArrayList<AnimationListener> listeners = this.listeners;
            if (listeners != null) {
                ArrayList<AnimationListener> list = new ArrayList(listeners);
                for (int i = 0, n = list.size(); i < n; i++) list.get(i).onAnimationStart(this);
            }
        }
        EventFlow eventFlow = stage.getTicker();
        if (eventFlow == null) {
            throw new IllegalStateException("Required value was null.");
        }
        StartTickFunction f = new StartTickFunction(this);
        eventFlow.add(f);
    }


    /**
     * Forwards each ticker call to the receiver's onFrame and returns Unit.
     */
    final class StartTickFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
        @Override
        public Object invoke(Object o) {
            invokeTick(o);
            return kotlin.Unit.INSTANCE;
        }

        public final void invokeTick(Object partialArg) {
            ((Animator) this.receiver).onFrame(partialArg);
        }


        StartTickFunction(Animator receiver) {
            super(1, receiver, Animator.class, "tick", "tick(Ljava/lang/Object;)V", 0);
        }
    }

    /**
     * Same forwarding as StartTickFunction; stopTicking builds one of these to remove the
     * registered callback.
     */
    final class TickFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
        @Override
        public Object invoke(Object o) {
            invokeTick(o);
            return kotlin.Unit.INSTANCE;
        }

        public final void invokeTick(Object partialArg) {
            ((Animator) this.receiver).onFrame(partialArg);
        }


        TickFunction(Animator receiver) {
            super(1, receiver, Animator.class, "tick", "tick(Ljava/lang/Object;)V", 0);
        }
    }

    /**
     * The interpolator reshapes the raw fraction before the driver computes the value and writes
     * it to target.
     */
    public final void setProgress(float ratio) {
        this.progress = interpolator.getInterpolation(ratio);
        PropertyValuesHolder driver = this.driver;
        if (driver == null) {
            throw new IllegalStateException("Required value was null.");
        }
        driver.calculateValue(this.progress);
        driver.setAnimatedValue(target);
    }

    /**
     * The evaluator is stored even when null, but it is pushed into an existing driver only when
     * non-null.
     */
    private final void setEvaluator(Evaluator<Object> evaluator) {
        PropertyValuesHolder driver = this.driver;
        if (evaluator != null) {
            if (driver != null) {
                driver.setEvaluator(evaluator);
            }
        }
        this.evaluator = evaluator;
    }

    /**
     * Whenever valid is false, reads the target's current value as the driver's start value and
     * initialises the driver; throws if the driver or target is null.
     */
    public final void applyValue() {
        if (!valid) {
            PropertyValuesHolder driver = this.driver;
            if (driver == null) {
                throw new IllegalStateException("Required value was null.");
            }
            Object target = this.target;
            if (target == null) {
                throw new IllegalStateException("Required value was null.");
            }
            driver.setupStartValue(target);
            driver.init();
        }
    }

    /**
     * Also true right after a zero-delay start, before the first frame moves state to 1.
     */
    public boolean isRunning() {
        return state == 1 || listenersPending;
    }

    public final void setTarget(Object value) {
        Object previousTarget = this.target;
        if (previousTarget != value) {
            this.target = value;
            // Swapping to another object of the same Kotlin class keeps the driver's setup; a null
            // on either side or a class change makes applyValue re-read the start value.
            if (!(previousTarget != null && value != null && kotlin.jvm.internal.Intrinsics.areEqual(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(previousTarget.getClass()), kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(value.getClass())))) {
                valid = false;
            }
        }
    }

    /**
     * Reuses an existing driver for the new end value or creates a float driver for the property;
     * either way the start value must be read again.
     */
    public final void setFloatValue(float intValue) {
        if (Flags.debug) stage.checkThread();
        PropertyValuesHolder driver = this.driver;
        if (driver != null) {
            driver.setFloatValues(intValue);
        }
        else setDriver(PropertyValuesHolder.factory.ofFloat(getProperty(), intValue));
        this.valid = false;
    }

    public void setInterpolator(Interpolator value) {
        // Null falls back to a linear interpolator, so setProgress always has one.
        interpolator = value != null ? value : new LinearInterpolator2();
    }

    public final void setValue(Object value) {
        // A null value is ignored without touching the driver; a newly created object driver picks
        // up the evaluator stored by setEvaluator.
        if (value == null) return;
        PropertyValuesHolder driver = this.driver;
        if (driver != null) {
            driver.setObjectValues(value);
        } else setDriver(PropertyValuesHolder.factory.ofObject((PropertyAccessor) getProperty(), evaluator, value));
        this.valid = false;
    }

    public final void setDriver(PropertyValuesHolder driver) {
        this.driver = driver;
        this.valid = false;
    }

    public final long getElapsedTime() {
        // Gives 0 whenever valid is false or timing has not begun.
        return valid && state != 0 ? PlatformKt.getTimeMillis() - startTime : 0;
    }

    /**
     * Sets the position of this animation to the specified startTime.
     *
     * @param startSeekTime start time in millis to seek to
     */
    public final void setStartTime(long startSeekTime) {
        // Runs first so the driver has a start value before advance writes progress.
        applyValue();
        long currentTime = PlatformKt.getTimeMillis();

        // Outside the playing state the seek is kept in pauseTime and state becomes 2, so progress
        // is applied now and the offset survives until timing begins.
        if (state != 1) {
            pauseTime = startSeekTime;
            state = 2;
        }
        // Example: seeking to 150 at clock 1000 gives startTime 850, so advance(1000) sees 150 ms
        // elapsed, which is fraction 0.5 with the default 300 ms duration.
        startTime = currentTime - startSeekTime;
        advance(currentTime);
    }

    /**
     * The length of the animation. The default duration is 300 milliseconds.
     *
     * @param value The length of the animation, in milliseconds.
     */
    public void setDuration(long value) {
        if (!(value >= 0L)) {
            String message = "Animators cannot have negative duration: " + value;
            throw new IllegalArgumentException(message.toString());
        }
        duration = value;
    }

    public long getDuration() {
        return duration;
    }

    public final PropertyAccessor<?, ?> getProperty() {
        return property;
    }

    /**
     * Processes a frame of the animation, adjusting the start time if needed.
     *
     * @param time The current time in millis
     * @return true when the animation has finished.
     */
    public final boolean advance(long time) {
        boolean done = true;
        // First frame after a start: the clock becomes the start time, shifted back by any seek
        // held in pauseTime.
        if (this.state == 0) {
            this.state = 1;
            long pauseTime = this.pauseTime;
            if (pauseTime < 0) {
                this.startTime = time;
            } else {
                this.startTime = time - pauseTime;
                this.pauseTime = -1;
            }
        }
        int currentState = this.state;
        boolean result = false;
        if (currentState == 1 || currentState == 2) {
            float fraction;
            if (this.getDuration() > 0) {
                fraction = (float) (time - this.startTime) / (float) this.getDuration();
            } else {
                fraction = 1;
            }
            // Example: with duration 300 and startTime 1000 at time 1450, fraction is 1.5. If
            // repeatCount is -1 or iteration is below it, iteration becomes 1, fraction 0.5 and
            // startTime 1300. Otherwise fraction is clamped to 1 and the call reports done.
            if (fraction >= 1) {
                int c = this.repeatCount;
                if (!(this.iteration >= c && c != -1)) {
                    ArrayList<AnimationListener> listeners = this.listeners;
                    // Repeat listeners are called on the live list, whereas start and end iterate
                    // a copy.
                    if (listeners != null) {
                        for (int i = 0, n = listeners.size(); i < n; i++)
                            listeners.get(i).onAnimationRepeat(this);
                    }
                    if (repeatMode == 2) {
                        reversed = !reversed;
                    }
                    iteration += (int) fraction;
                    fraction %= 1.0F;
                    startTime += getDuration();
                    done = false;
                } else {
                    fraction = kotlin.ranges.RangesKt.coerceAtMost(fraction, 1.0F);
                }
            } else done = false;

            // Playing backward mirrors the fraction before interpolation.
            setProgress(reversed ? (1.0f - fraction) : fraction);
            result = done;
        }
        return result;
    }

    public final void onFrame(Object param) {
        // Unregisters the ticker callback once advance reports that the last iteration has
        // finished.
        if (advance(PlatformKt.getTimeMillis())) stopTicking();
    }

    /**
     * Static entry the factory uses to reach the private setEvaluator.
     */
    public static final void applyEvaluator(Animator animator, Evaluator evaluator) {
        animator.setEvaluator(evaluator);
    }
}
