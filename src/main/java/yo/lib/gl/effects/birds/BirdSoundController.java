/*
 * Gives each bird an occasional cry. After start, a random countdown runs down through tick. When
 * it reaches zero, onCry plays a crow or seagull sound through the host's sound pool and draws the
 * next countdown. Volume grows with the bird's depth and pan follows its horizontal position
 * across the host.
 */
package yo.lib.gl.effects.birds;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Logger;
import base.core.media.pool.SoundPool;
import lib.android.util.PathUtils;

import rs.lib.mp.FloatRange;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.strings.RandomUtil;

public final class BirdSoundController {
    private static final FloatRange CRY_CROW_RANGE;
    private static final FloatRange CRY_SEAGULL_RANGE;
    private static final String CRY_CROW = "crow1";
    private static final String[] CRY_SEAGULL = {"seagull1", "seagull2"};
    public static final Companion Companion = new Companion(null);
    private final Bird myBird;
    /**
     * Range the countdown is drawn from; start chooses it by bird type.
     */
    private FloatRange cryRange;
    /**
     * NaN until start runs, which keeps tick inert before then.
     */
    private float cryTimer;

    public BirdSoundController(Bird bird) {
        Intrinsics.checkNotNullParameter(bird, "bird");
        this.myBird = bird;
        this.cryRange = CRY_CROW_RANGE;
        this.cryTimer = Float.NaN;
    }

    private final void onCry() {
        // Seagulls pick one of two samples at scale 4; crows use a single sample at 0.8.
        float scale = 0.8f;
        String cry;
        if (PathUtils.isSame(this.myBird.type, "seagull")) {
            cry = RandomUtil.randomElement(CRY_SEAGULL);
            scale = 4.0f;
        } else {
            cry = CRY_CROW;
        }
        BirdHost nest = this.myBird.getNest();
        V3d position = this.myBird.getPosition();
        DisplayObject body = this.myBird.getBody();
        float skyZdepth = nest.skyZdepth;
        float z = position.getZ();
        // Louder when the bird is deeper in the sky box, from 0.2 up to 1.0 times the base volume
        float volume = ((z - 0.0f) * 0.8f / (skyZdepth - 0.0f) + 0.2f) * scale;
        float width = nest.getWidth();
        // Stereo pan from -1 (left edge) to 1 (right edge)
        float pan = (2.0f * body.getX() / width) - 1.0f;
        SoundPool soundPool = nest.getSoundPool();
        soundPool.play("yolib/" + cry, volume, pan, 0);
        scheduleNextSpawn();
    }

    private final void scheduleNextSpawn() {
        // The long cast truncates the draw to a whole number, so 12345.7 becomes 12345.
        this.cryTimer = (float) ((long) RandomUtil.randomValue(this.cryRange));
    }

    public final void start() {
        // The type is read here, so a later type change keeps the old range until start runs
        // again.
        this.cryRange = CRY_CROW_RANGE;
        if (Intrinsics.areEqual(this.myBird.type, "seagull")) {
            this.cryRange = CRY_SEAGULL_RANGE;
        }
        scheduleNextSpawn();
    }

    public final void dispose() {
    }

    public final void tick(long dt) {
        if (!Float.isNaN(this.cryTimer)) {
            float timer = this.cryTimer;
            // dt is divided by Logger.timeDivisor so it matches the units of the cry ranges.
            float elapsed = dt / Logger.timeDivisor;
            this.cryTimer = timer - elapsed;
            // Reaching zero or below triggers one cry, which reschedules at once; any overshoot is
            // discarded.
            if (this.cryTimer <= 0.0f) {
                onCry();
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        // Crows wait up to 600000 units between cries and seagulls up to 48000, so seagulls cry
        // far more often.
        CRY_CROW_RANGE = new FloatRange(0.0f, 600000.0f);
        CRY_SEAGULL_RANGE = new FloatRange(0.0f, 48000.0f);
    }
}
