/*
 * Keeps a population of animated birds inside a layout box, spawning them over time and driving
 * them from a timer. init creates the timer, registers the tick listener and sets an empty bird
 * list. doLayout clears the list and fills it with myBirdsMaxNumber birds. On each timer tick,
 * logicTick may spawn one more bird once a random countdown runs out, and then every bird in the
 * list is ticked. Birds come back through onBirdSessionDone, where each is either respawned or,
 * when the list is over the limit, disposed and dropped. Pausing, resuming, lighting changes and
 * disposal are each forwarded to all birds.
 */
package yo.lib.gl.effects.birds;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.sound.SoundManager;
import base.core.media.pool.SoundPool;

import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.display.MovieClip;
import rs.lib.mp.display.TextureRegion;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.layout.box.Box;
import rs.lib.mp.time.Timer;
import rs.lib.mp.color.ColorTransformUtil;

public final class BirdHost extends Box {
    public static final boolean MANUAL_BIRD = false;
    public static final boolean START_100_PERCENT_SCALE = false;
    public static final Companion Companion = new Companion(null);
    /**
     * Null until init or doLayout assigns it; every method that reads it throws Kotlin's
     * uninitialized-property exception while it is null.
     */
    private ArrayList<Bird> birds;
    /**
     * Wall-clock time in ms up to which elapsed time has already been charged against
     * mySpawnTimeMs; it is reset on resume so that a pause is not counted.
     */
    private long myLastTimeMs;
    /**
     * Countdown in ms until the next spawn; logicTick spawns a bird once it drops below zero and
     * then draws a new value from randomiseSpawnTimeMs.
     */
    private long mySpawnTimeMs;
    /**
     * Created in init; doContentPlay and doBeforeChildrenDispose throw an uninitialized-property
     * exception if init has not run.
     */
    private Timer timer;
    private final TextureRegion[] mySubTextures;
    private String birdType;
    public float birdsScale;
    private int myBirdsMaxNumber;
    private long birdsMinInterval;
    private long birdsMaxInterval;
    public float birdsPlanePercent;
    public long birdsPlaneTime;
    public int birdsPlaneFrame;
    public float birdsDiveSpeed;
    public float birdsDiveAngle;
    public float birdsMinSpeed;
    public float birdsMaxSpeed;
    public float steeringFactorMin;
    public float steeringFactorMax;
    public float turnAngleMin;
    public float turnAngleMax;
    public float skyZdepth;
    public float outBoxSize;
    private float fps;
    /**
     * After changing these values, call ctvUpdated so existing birds run updateLight again; new
     * birds run it when spawned.
     */
    public float[] ctv;
    private SoundPool soundPool;
    private final LibEventListener<LibEvent> tick;

    public BirdHost(TextureRegion[] textures, SoundManager soundManager) {
        Intrinsics.checkNotNullParameter(textures, "textures");
        Intrinsics.checkNotNullParameter(soundManager, "soundManager");
        this.mySubTextures = textures;
        this.birdType = "crow";
        this.birdsScale = 1.0f;
        this.myBirdsMaxNumber = 20;
        long defaultInterval = 1000;
        this.birdsMinInterval = defaultInterval;
        this.birdsMaxInterval = defaultInterval;
        this.birdsPlanePercent = 0.05f;
        this.birdsPlaneTime = 1500;
        this.birdsPlaneFrame = 3;
        this.birdsDiveSpeed = 130.0f;
        this.birdsDiveAngle = 25.0f;
        this.birdsMinSpeed = 60.0f;
        this.birdsMaxSpeed = 110.0f;
        this.steeringFactorMin = 50.0f;
        this.steeringFactorMax = 100.0f;
        this.turnAngleMin = 30.0f;
        this.turnAngleMax = 180.0f;
        this.skyZdepth = 200.0f;
        this.outBoxSize = 10.0f;
        this.fps = 10.0f;
        this.ctv = ColorTransformUtil.create();
        this.soundPool = new SoundPool(soundManager);
        // Timer listener registered in init. It first gives logicTick a chance to spawn, then
        // ticks each bird. The loop bound is the size taken before the loop, so birds appended
        // during the pass wait for the next tick.
        this.tick = new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent e) {
                BirdHost.this.logicTick();
                ArrayList birdList = BirdHost.this.birds;
                if (birdList != null) {
                    int length = birdList.size();
                    for (int i = 0; i < length; i = i + 1) {
                        ArrayList currentList = BirdHost.this.birds;
                        if (currentList != null) {
                            Object item = currentList.get(i);
                            Intrinsics.checkNotNullExpressionValue(item, "birds[i]");
                            Bird bird = (Bird) item;
                            bird.tick();
                            // A disposed bird has left the list, so the same index is visited again
                            if (bird.getDisposed()) {
                                i--;
                                length--;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("birds");
                            throw null;
                        }
                    }
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("birds");
                throw null;
            }
        };
    }

    public final float getFps() {
        return this.fps;
    }

    public final long getBirdsMinInterval() {
        return this.birdsMinInterval;
    }

    public final long getBirdsMaxInterval() {
        return this.birdsMaxInterval;
    }

    /**
     * Disposes each bird, then clears the list so the host holds no disposed birds; throws if
     * birds was never assigned.
     */
    private final void removeAll() {
        ArrayList birdList = this.birds;
        if (birdList != null) {
            int length = birdList.size();
            for (int i = 0; i < length; i = i + 1) {
                ArrayList currentList = this.birds;
                if (currentList != null) {
                    Object item = currentList.get(i);
                    Intrinsics.checkNotNullExpressionValue(item, "birds[i]");
                    ((Bird) item).dispose();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("birds");
                    throw null;
                }
            }
            ArrayList listToClear = this.birds;
            if (listToClear != null) {
                listToClear.clear();
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("birds");
                throw null;
            }
        }
        Intrinsics.throwUninitializedPropertyAccessException("birds");
        throw null;
    }

    /**
     * Returns whole ms in [min, max) as min + floor(random * (max - min)). With min 1000 and max
     * 3000, random 0.25 gives 1000 + 500 = 1500. With the defaults (both 1000) the range is 0 and
     * the result is always 1000.
     */
    private final long randomiseSpawnTimeMs() {
        double random = Math.random();
        long maxInterval = this.birdsMaxInterval;
        long minInterval = this.birdsMinInterval;
        double range = maxInterval - minInterval;
        double floor = Math.floor(random * range);
        double min = this.birdsMinInterval;
        return (long) (min + floor);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        removeAll();
        Timer timer = this.timer;
        if (timer != null) {
            timer.eventDispatcher.removeEventListener(this.tick);
            Timer stoppingTimer = this.timer;
            if (stoppingTimer != null) {
                stoppingTimer.stop();
                this.soundPool.dispose();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("timer");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("timer");
            throw null;
        }
    }

    @Override
    protected void doContentPlay(boolean value) {
        if (value) {
            // Restart the elapsed-time clock so logicTick does not count the paused period toward
            // the spawn countdown.
            this.myLastTimeMs = System.currentTimeMillis();
            Timer timer = this.timer;
            if (timer != null) {
                timer.start();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("timer");
                throw null;
            }
        } else {
            Timer timer = this.timer;
            if (timer != null) {
                timer.stop();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("timer");
                throw null;
            }
        }
        ArrayList birdList = this.birds;
        if (birdList != null) {
            int length = birdList.size();
            for (int i = 0; i < length; i = i + 1) {
                ArrayList currentList = this.birds;
                if (currentList != null) {
                    Object item = currentList.get(i);
                    Intrinsics.checkNotNullExpressionValue(item, "birds[i]");
                    ((Bird) item).setPlay(value);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("birds");
                    throw null;
                }
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("birds");
        throw null;
    }

    @Override
    protected void doLayout() {
        removeAll();
        this.birds = new ArrayList<>();
        this.mySpawnTimeMs = randomiseSpawnTimeMs();
        this.myLastTimeMs = System.currentTimeMillis();
        populate();
    }

    /**
     * Call after changing ctv; makes every current bird recompute its light.
     */
    public final void ctvUpdated() {
        ArrayList birdList = this.birds;
        if (birdList != null) {
            int length = birdList.size();
            for (int i = 0; i < length; i = i + 1) {
                ArrayList currentList = this.birds;
                if (currentList != null) {
                    Object item = currentList.get(i);
                    Intrinsics.checkNotNullExpressionValue(item, "birds[i]");
                    ((Bird) item).updateLight();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("birds");
                    throw null;
                }
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("birds");
        throw null;
    }

    /**
     * Sets up timing and an empty flock; no birds are spawned here, since that happens in doLayout
     * and logicTick.
     */
    public final void init(float width, float height) {
        // Tick rate scales inversely with Flags.scale. Scale 1 gives 40 fps and a 25 ms timer
        // period, and scale 2 gives 20 fps and 50 ms. The period is truncated to whole ms: scale
        // 1.5 gives 26.67 fps, and 1000 / 26.67 = 37.5 becomes 37.
        this.fps = 40.0f / Flags.scale;
        this.timer = new Timer((long) (1000 / this.fps));
        Timer timer = this.timer;
        if (timer != null) {
            timer.eventDispatcher.addEventListener(this.tick);
            setSize(width, height);
            // A NaN size cannot be laid out. The host logs it, gives birds an empty list so the
            // disposal path can iterate without throwing, and disposes itself.
            if (Float.isNaN(width) || Float.isNaN(height)) {
                Logger.logSevere("BirdsNest.Init(), width or height instanceof Float.NaN");
                this.birds = new ArrayList<>();
                dispose();
                return;
            }
            // Scales the boundary margin by birdsScale, so birdsScale must be set before init;
            // each further call to init multiplies it again.
            this.outBoxSize *= this.birdsScale;
            this.birds = new ArrayList<>();
            this.mySpawnTimeMs = randomiseSpawnTimeMs();
            this.myLastTimeMs = System.currentTimeMillis();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("timer");
        throw null;
    }

    /**
     * Counts down to the next spawn only while the flock is below myBirdsMaxNumber.
     */
    public final void logicTick() {
        ArrayList birdList = this.birds;
        if (birdList != null) {
            if (birdList.size() < this.myBirdsMaxNumber) {
                // Elapsed wall time since the last charged moment. While the flock is full this
                // block is skipped and myLastTimeMs stays put. Once a slot frees, all the time
                // spent full is charged at once, which spawns a bird immediately if it exceeds the
                // countdown.
                long timeMs = System.currentTimeMillis() - this.myLastTimeMs;
                this.myLastTimeMs += timeMs;
                this.mySpawnTimeMs -= timeMs;
                // With a countdown of 1000 ms and 25 ms ticks, the value reaches 0 after 40 ticks
                // but only goes negative on the 41st (1000 - 1025 = -25). At most one bird spawns
                // per tick, however late it is.
                if (this.mySpawnTimeMs < 0) {
                    spawnBird();
                    this.mySpawnTimeMs = randomiseSpawnTimeMs();
                }
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("birds");
            throw null;
        }
    }

    /**
     * Decides what happens to a bird passed back here. Only when the flock is above
     * myBirdsMaxNumber, for example after setBirdsMaxNumber lowered it, is the bird disposed and
     * removed. At or below the limit it is reused through respawn.
     */
    public final void onBirdSessionDone(Bird bird) {
        Intrinsics.checkNotNullParameter(bird, "bird");
        ArrayList birdList = this.birds;
        if (birdList != null) {
            if (birdList.size() > this.myBirdsMaxNumber) {
                bird.dispose();
                ArrayList currentList = this.birds;
                if (currentList != null) {
                    // An index of -1 means the bird is not in the list, so there is nothing to
                    // remove.
                    int indexOf = currentList.indexOf(bird);
                    if (indexOf != -1) {
                        ArrayList listToEdit = this.birds;
                        if (listToEdit != null) {
                            listToEdit.remove(indexOf);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("birds");
                            throw null;
                        }
                    }
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("birds");
                throw null;
            }
            bird.respawn();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("birds");
        throw null;
    }

    /**
     * Spawns exactly myBirdsMaxNumber birds regardless of how many already exist, and nothing when
     * that number is zero or negative; doLayout clears the list first.
     */
    public final void populate() {
        int count = this.myBirdsMaxNumber;
        if (count <= 0) {
            return;
        }
        int spawned = 0;
        do {
            spawned++;
            spawnBird();
        } while (spawned < count);
    }

    public final SoundPool getSoundPool() {
        return this.soundPool;
    }

    /**
     * Changes only the cap. Surplus birds are trimmed one by one as they reach onBirdSessionDone,
     * and missing ones arrive through logicTick.
     */
    public final void setBirdsMaxNumber(int value) {
        this.myBirdsMaxNumber = value;
    }

    /**
     * Both interval setters take effect at the next countdown draw; the countdown already running
     * is kept.
     */
    public final void setBirdsMinInterval(long value) {
        this.birdsMinInterval = value;
    }

    public final void setBirdsMaxInterval(long value) {
        this.birdsMaxInterval = value;
    }

    /**
     * Builds one bird on a new movie clip over the shared sub-textures and matches it to the
     * host's type, play state and lighting. It then adds the bird's body to the display tree and
     * appends the bird before starting it.
     */
    private final void spawnBird() {
        MovieClip movieClip = new MovieClip(this.mySubTextures);
        // The clip name is "bird_" plus the current count plus "1"; with 3 birds already present
        // the name is "bird_31".
        StringBuilder builder = new StringBuilder().append("bird_");
        ArrayList birdList = this.birds;
        if (birdList != null) {
            builder.append(birdList.size());
            builder.append('1');
            movieClip.name = builder.toString();
            Bird bird = new Bird(this, movieClip);
            bird.type = this.birdType;
            // Crows and seagulls get fixed colors; any other type keeps whatever color Bird starts
            // with.
            if (Intrinsics.areEqual("crow", this.birdType)) {
                bird.setColor(0);
            } else if (Intrinsics.areEqual("seagull", this.birdType)) {
                bird.setColor(16777214);
            }
            bird.setPlay(isPlay());
            bird.updateLight();
            addChild(bird.getBody());
            ArrayList currentList = this.birds;
            if (currentList != null) {
                currentList.add(bird);
                bird.start();
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("birds");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("birds");
        throw null;
    }

    /**
     * Affects only birds spawned later; existing birds keep the type they were given in spawnBird.
     */
    public final void setBirdType(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        if (this.birdType == value) {
            return;
        }
        this.birdType = value;
    }

    public final void setSoundPool(SoundPool soundPool) {
        Intrinsics.checkNotNullParameter(soundPool, "<set-?>");
        this.soundPool = soundPool;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
