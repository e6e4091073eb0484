/*
 * Animates properties of one target object over time, using PropertyValuesHolders built from float
 * or long values. start() reads the start values, draws the first frame and sends start callbacks
 * when there is no start delay, then subscribes tick() to the platform thread controller's tick
 * event. On each tick, updateFrame turns elapsed time into a fraction and handles repeats and
 * reversal. applyFraction then passes that fraction through the interpolator and has each holder
 * compute and write its value on the target. When updateFrame reports the last iteration done, or
 * on cancel, finish() unsubscribes and sends end callbacks.
 */
package rs.lib.mp.animator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.thread.ThreadController;

public final class ObjectAnimator extends Animation2 {

    static public final Factory factory = new Factory((kotlin.jvm.internal.DefaultConstructorMarker)null);
    /**
     * One curve instance shared by all animators; it keeps no state.
     */
    static private final Interpolator defaultInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Length of one iteration, in the same millisecond units as PlatformKt.getTimeMillis. It is
     * 300 by default, and setDuration rejects negative values.
     */
    private long duration;
    /**
     * Only compared with zero: a nonzero value makes startInternal skip the initial seek and the
     * start callbacks.
     */
    private long startDelay;
    /**
     * When true, updateFrame applies 1 - fraction, so values run from end to start.
     */
    private boolean reversing;
    private Object target;
    private final PropertyAccessor<?, ?> property;
    /**
     * Holders keyed by property name, rebuilt by setValues; a later holder with the same name
     * replaces the earlier entry.
     */
    private HashMap<String, PropertyValuesHolder> holdersByName;
    /**
     * When true, initValues skips reading start values and getCurrentPlayTime measures from
     * startTime; every values setter sets it back to false.
     */
    private boolean useCurrentTime;
    /**
     * 0 before the first frame, 1 while running, 2 after a seek that came before a running frame.
     * updateFrame moves 0 to 1 and draws frames in states 1 and 2.
     */
    private int playState;
    private PropertyValuesHolder[] holders;
    /**
     * Time at which the current iteration had fraction 0; each repeat moves it one duration later.
     */
    private long startTime;
    /**
     * Play time to resume from on the first frame, or -1 for none; updateFrame uses it once and
     * resets it.
     */
    private long seekTime;
    /**
     * Iterations to run after the first; -1 repeats forever and the default 0 means a single pass.
     */
    private int repeatCount;
    private int iteration;
    /**
     * Fixed at 1; only the value 2 would make updateFrame flip reversing on each repeat.
     */
    private final int repeatMode;
    private float interpolatedFraction;
    private Interpolator interpolator;
    private boolean started;
    private final ThreadController ticker;
    private boolean ended;
    /**
     * Set once start callbacks have gone out; end and cancel callbacks are sent only while it is
     * set, and isRunning counts it as running.
     */
    private boolean startPending;

    /**
     * Static bridge that lets the TickFunction references reach the private tick method.
     */
    static public final void forwardTick(ObjectAnimator owner, Object time) {
        owner.tick(time);
    }

    private ObjectAnimator(Object target, PropertyAccessor<?, ?> property) {
        super();
        this.property = property;
        this.seekTime = -1L;
        this.duration = 300L;
        this.repeatMode = 1;
        this.interpolator = defaultInterpolator;
        this.target = target;
        // Construction fails with IllegalStateException when the platform has no thread
        // controller.
        ThreadController stage = PlatformKt.getThreadController();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        this.ticker = stage;
        this.ticker.validate();
    }

    public ObjectAnimator(Object target, PropertyAccessor property, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(target, property);
    }

    /**
     * Ends the animation: it stops tick delivery, returns playState to 0, and sends onAnimationEnd
     * only if start callbacks were sent, then clears both start flags.
     */
    private final void finish() {
        EventFlow flow = ticker.getTickEvent();
        if (flow == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // Reference to tick(); references with the same receiver and name are equal, so this one removes the listener added in startInternal().
        class TickFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
            @Override
            public Object invoke(Object o) {
                invokeTick(o);
                return kotlin.Unit.INSTANCE;
            }

            public final void invokeTick(Object arg) {
                ObjectAnimator.forwardTick((ObjectAnimator) receiver, arg);
            }

            TickFunction(ObjectAnimator objectAnimator) {
                super(1, objectAnimator, ObjectAnimator.class, "tick", "tick(Ljava/lang/Object;)V", 0);
            }
        }
        flow.remove((kotlin.jvm.functions.Function1)(new TickFunction(this)));
        this.playState = 0;
        ArrayList<AnimationListener> listeners = this.listeners;
        if (this.startPending && listeners != null) {
            // Iterating a copy lets a listener add or remove listeners from inside its callback
            // without disturbing this loop.
            ArrayList<AnimationListener> tmpListeners = new ArrayList<>(listeners);
            int i = 0;
            int n = tmpListeners.size();
            if (n > 0) {

                while(true) {
                    int k = i + 1;
                    tmpListeners.get(i).onAnimationEnd(this);
                    if (k >= n) {
                        break;
                    }

                    i = k;
                }
            }
        }

        this.startPending = false;
        this.started = false;
    }

    /**
     * The event's time argument is ignored; the clock is read again here.
     */
    private final void tick(Object time) {
        if (this.updateFrame(PlatformKt.getTimeMillis())) {
            this.finish();
        }

   }

   private final void startInternal(boolean reverse) {
      super.start();
      // Only logs a start while running; the state below is reset regardless.
      if (this.isRunning()) {
         Logger.logSevere("start while running");
      }

      this.reversing = reverse;
      this.iteration = 0;
      this.playState = 0;
      this.started = true;
      this.ended = false;
      if (this.startDelay == 0L) {
         // With no delay, seeks to the current play time, which is 0 unless useCurrentTime is set
         // and a frame has started. The seek reads start values and draws that frame at once.
         this.seek(this.getCurrentPlayTime());
         // The seek left playState at 2. Setting it back to 0 makes the first tick restart the
         // clock from the stored seekTime: with seekTime 0, startTime becomes the tick's time.
         this.playState = 0;
         this.startPending = true;
         ArrayList<AnimationListener> listeners = this.listeners;
         if (listeners != null) {
             ArrayList<AnimationListener> tmpListeners = new ArrayList<>(listeners);
             int i = 0;
             int n = tmpListeners.size();
             if (n > 0) {
                 while (true) {
                     int k = i + 1;
                     tmpListeners.get(i).onAnimationStart(this);
                     if (k >= n) {
                         break;
                     }
                     i = k;
                 }
             }
         }
      }

      EventFlow flow = ticker.getTickEvent();
      if (flow == null) {
          throw new IllegalStateException("Required value was null.");
      }

      class TickFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
         @Override
         public Object invoke(Object o) {
            this.invokeTick(o);
            return kotlin.Unit.INSTANCE;
         }

          public final void invokeTick(Object arg) {
             ObjectAnimator.forwardTick((ObjectAnimator) receiver, arg);
          }

          TickFunction(ObjectAnimator objectAnimator) {
              super(1, objectAnimator, ObjectAnimator.class, "tick", "tick(Ljava/lang/Object;)V", 0);
          }

      }

      // From here each tick event drives tick(), until finish() removes an equal reference.
      flow.add((kotlin.jvm.functions.Function1)(new TickFunction(this)));
   }

   public void cancel() {
      super.cancel();
      // Cancel callbacks go out only after a frame has run (playState nonzero) and the start
      // callbacks were sent.
      if (this.playState != 0) {
         ArrayList<AnimationListener> listeners = this.listeners;
         if (this.startPending && listeners != null) {
             ArrayList<AnimationListener> tmpListeners = new ArrayList<>(listeners);
             Iterator iterator = tmpListeners.iterator();

             while(iterator.hasNext()) {
                 AnimationListener listener = (AnimationListener)iterator.next();
                 listener.onAnimationCancel(this);
             }
         }
      }

      // Also finishes a started animation still waiting for its first tick. Such an animation gets
      // onAnimationEnd but not onAnimationCancel.
      if (this.playState != 0 || this.startPending) {
         this.finish();
      }

   }

   public void start() {
      this.startInternal(false);
   }

   /**
    * Requires holders to be set by setValues or a values setter, or it throws
    * IllegalStateException. Holders receive the interpolated fraction, not the raw one; for
    * example, the default curve turns 0.25 into about 0.146.
    */
   public final void applyFraction(float fraction) {
      this.interpolatedFraction = this.interpolator.getInterpolation(fraction);
      PropertyValuesHolder[] holders = this.holders;
      if (holders == null) {
          throw new IllegalStateException("Required value was null.");
      }

      int i = 0;
      int n = holders.length;
      if (n > 0) {

          while(true) {
              int k = i + 1;
              PropertyValuesHolder holder = holders[i];
              // Each holder computes its value and writes it to the target before the next holder
              // runs, in array order.
              holder.calculateValue(this.interpolatedFraction);
              holder.setAnimatedValue(this.target);
              if (k >= n) {
                  break;
              }

              i = k;
          }
      }

   }

   /**
    * Returns true only when the final iteration has reached its end; tick then calls finish.
    */
   public final boolean updateFrame(long time) {
      int state = this.playState;
      boolean done = false;
      float fraction;
      int repeatCount;
      int iteration;
      // On the first frame the clock starts now, or seekTime milliseconds earlier so play resumes
      // at the sought position.
      if (state == 0) {
         this.playState = 1;
         long seekTime = this.seekTime;
         if (seekTime < 0L) {
            this.startTime = time;
         } else {
            this.startTime = time - seekTime;
            this.seekTime = -1L;
         }
      }

      state = this.playState;
      if (state == 1 || state == 2) {
         if (this.duration > 0L) {
            // For example, with duration 300, a frame 150 ms after startTime gives fraction 0.5. A
            // zero duration jumps straight to 1.
            fraction = (float)(time - this.startTime) / (float)this.duration;
         } else {
            fraction = 1.0F;
         }

         if (fraction >= 1.0F) {
            iteration = this.iteration;
            repeatCount = this.repeatCount;
            // With repeatCount 0, the first fraction at or past 1 ends the run and is clamped to
            // exactly 1 so the last frame lands on the end values; -1 never ends here.
            if (iteration >= repeatCount && repeatCount != -1) {
               fraction = kotlin.ranges.RangesKt.coerceAtMost(fraction, 1.0F);
               done = true;
            } else {
               ArrayList listeners = this.listeners;
               if (listeners != null) {
                  int i = 0;

                  for(int n = listeners.size(); i < n; ++i) {
                     ((AnimationListener)listeners.get(i)).onAnimationRepeat(this);
                  }
               }

               if (this.repeatMode == 2) {
                  this.reversing = !this.reversing;
               }

               // For example, fraction 1.4 adds 1 to iteration, keeps 0.4 for this frame and moves
               // startTime one duration later.
               this.iteration += (int)fraction;
               fraction %= 1.0F;
               this.startTime += this.duration;
               done = false;
            }
         }

         // Reversal is applied after repeat handling, so a flip from repeatMode 2 already affects
         // this frame.
         if (this.reversing) {
            fraction = 1.0F - fraction;
         }

         this.applyFraction(fraction);
      }

      return done;
   }

   public final long getCurrentPlayTime() {
      // Elapsed milliseconds since startTime only when useCurrentTime is set and a frame has
      // started; otherwise 0, so start() seeks to the beginning.
      return this.useCurrentTime && this.playState != 0 ? PlatformKt.getTimeMillis() - this.startTime : 0L;


   }
   /**
    * Reads each holder's start value from the target and then initialises the holder; this is
    * skipped entirely when useCurrentTime is true. It throws if holders or target is null.
    */
   public final void initValues() {
        if (!this.useCurrentTime) {
            PropertyValuesHolder[] holders = this.holders;
            if (holders == null) {
                throw new IllegalStateException("Required value was null.");
            }
            int i = 0;

            for (int n = holders.length; i < n; ++i) {
                PropertyValuesHolder holder = holders[i];
                Object target = this.target;
                if (target == null) {
                    throw new IllegalStateException("Required value was null.");
                }

                holder.setupStartValue(target);
                holders[i].init();
            }
        }

    }

public boolean isRunning() {
    // True from the start callbacks on, even before the first tick, and while state is 1. A seeked
    // animation in state 2 without start callbacks reports false.
    return this.playState == 1 || this.startPending;
}

/**
 * Moves to time milliseconds of play and draws that frame now. For example, seek(100) at clock
 * 1000 sets startTime to 900, which with duration 300 gives fraction 1/3. When not running, the
 * time is also kept in seekTime and state becomes 2, so the next first frame resumes there.
 */
public final void seek(long time) {
    this.initValues();
    long currentTime = PlatformKt.getTimeMillis();
    if (this.playState != 1) {
        this.seekTime = time;
        this.playState = 2;
    }

    this.startTime = currentTime - time;
    this.updateFrame(currentTime);
}

public void setDuration(long value) {
    // Zero is allowed and makes every frame complete its iteration at once.
    if (value >= 0L) {
        this.duration = value;
    } else {
        throw new IllegalArgumentException("Animators cannot have negative duration: " + value);
    }
}

public final void setFloatValues(float... values) {
    Intrinsics.checkNotNullParameter(values, "values");
    if (Flags.debug) {
        this.ticker.validate();
    }

    // In debug builds more than one value throws, so callers there pass a single end value.
    if (Flags.debug && values.length > 1) {
        throw new RuntimeException("values > 1, values[0]=" + values[0] + ", object=" + this.target);
    } else {
        // Empty input is ignored and leaves holders and useCurrentTime unchanged.
        if (values.length == 0) {
            return;
        }

        PropertyValuesHolder propertyValuesHolder;
        if (this.holders != null && this.holders.length != 0) {
            // Only the first holder receives the new values; any other holders keep theirs.
            propertyValuesHolder = this.holders[0];
            propertyValuesHolder.setFloatValues(Arrays.copyOf((float[])values, values.length));
        } else {
            PropertyAccessor property = this.property;
            // With no holders yet, a new one is built for this animator's property and installed
            // through setValues.
            propertyValuesHolder = PropertyValuesHolder.factory.ofFloat(property, Arrays.copyOf((float[])values, values.length));
            this.setValues(propertyValuesHolder);
        }

        this.useCurrentTime = false;
    }
}

public void setInterpolator(Interpolator value) {
    // A null argument selects linear timing, not the default accelerate-decelerate curve.
    if (value == null) {
        value = new LinearInterpolator2();
    }

    this.interpolator = value;
}

/**
 * Works like setFloatValues, but without the debug checks, so any number of values is accepted.
 */
public final void setLongValues(long... values) {
    Intrinsics.checkNotNullParameter(values, "values");
    if (values.length == 0) {
        return;
    }

    PropertyValuesHolder propertyValuesHolder;
    if (this.holders != null && this.holders.length != 0) {
        propertyValuesHolder = this.holders[0];
        propertyValuesHolder.setLongValues(Arrays.copyOf((long[])values, values.length));
    } else {
        PropertyAccessor property = this.property;
        propertyValuesHolder = PropertyValuesHolder.factory.ofLong(property, Arrays.copyOf((long[])values, values.length));
        this.setValues(propertyValuesHolder);
    }

    this.useCurrentTime = false;
}

public final void setValues(PropertyValuesHolder... values) {
    Intrinsics.checkNotNullParameter(values, "values");
    int numValues = values.length;
    // The array is replaced before names are checked. A holder with a null property name throws
    // IllegalStateException after holders has already changed, and holdersByName keeps its old
    // map.
    this.holders = (PropertyValuesHolder[])Arrays.copyOf(values, values.length);
    HashMap valuesMap = new HashMap(numValues);
    int i = 0;
    if (numValues > 0) {
        while(true) {
            int next = i + 1;
            PropertyValuesHolder valuesHolder = values[i];
            String name = valuesHolder.getPropertyName();
            if (name == null) {
                throw new IllegalStateException("Required value was null.");
            }

            String propName = name;
            valuesMap.put(propName, valuesHolder);
            if (next >= numValues) {
                break;
            }

            i = next;
        }
    }

    this.holdersByName = valuesMap;
    this.useCurrentTime = false;
}

/**
 * Builds animators; every method rejects a null target or property.
 */
static public final class Factory {

   /**
    * An animator of the property with no values yet; set them before start.
    */
   public final ObjectAnimator create(Object target, PropertyAccessor<?, ?> property) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(target, "target");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(property, "property");
      return new ObjectAnimator(target, property, (kotlin.jvm.internal.DefaultConstructorMarker)null);
   }

   public final ObjectAnimator ofFloat(Object target, PropertyAccessor<?, ?> property, float... values) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(target, "target");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(property, "property");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(values, "values");
      ObjectAnimator anim = new ObjectAnimator(target, property, (kotlin.jvm.internal.DefaultConstructorMarker)null);
      // Values pass through setFloatValues, so in debug builds more than one value throws here
      // too.
      anim.setFloatValues(Arrays.copyOf((float[])values, values.length));
      return anim;
   }
   public final ObjectAnimator ofLong(Object target, PropertyAccessor<?, ?> property, long... values) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(target, "target");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(property, "property");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(values, "values");
      ObjectAnimator anim = new ObjectAnimator(target, (PropertyAccessor)property, (kotlin.jvm.internal.DefaultConstructorMarker)null);
      // Values pass through setLongValues, so any number is accepted, laid out evenly from 0 to 1.
      anim.setLongValues(Arrays.copyOf(values, values.length));
      return anim;
   }
   private Factory() {
   }

    public Factory(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this();
    }
}
}
