/*
 * A sailing-style ocean actor whose heading and speed follow the landscape wind; OceanLife creates
 * it for preset names containing "Yacht" or "Sailing". The constructor sets sway, rotation and
 * wave frequency from the spawn sort index. The wind heading is applied when the actor joins the
 * stage and again on every context change. When entering from an edge, moveToEdge places it on the
 * upwind side. The nested WindHelper shortens values as wind grows, and OceanLife uses it for
 * yacht spawn gaps.
 */
package app.landscape.ocean;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.random.Random;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.strings.MathUtil;

import yo.lib.gl.effects.water.real.WaterLayer;

import app.landscape.region.context.LandscapeContext;

public final class DuckLife extends OceanLifeActor {
    public static final WindHelper windHelper = new WindHelper(null);

    public DuckLife(OceanLife oceanLife, String symbolName, OceanLifeActor.Companion.SpawnInfo spawnInfo) {
        super(oceanLife, symbolName, spawnInfo);
        setMotionType(3);
        setSoundName("yolib/duck-08");
        // The sort index divided by 14 is clamped to 1..1.6, so higher indices damp the motion.
        // For example, index 21 gives 1.5 and a sway of 0.05 / 2.25 ≈ 0.022.
        float scale = MathUtil.INSTANCE.clamp((((float) spawnInfo.getSortIndex()) / 14.0f) * 1.0f, 1.0f, 1.6f);
        setSwayAmplitude(0.05f / (scale * scale));
        setRotationFactor(0.6f / (scale * scale));
        setWaveFrequency(0.003f / scale);
        // Jitters the frequency by up to ±5% so that several ducks do not bob in step.
        setWaveFrequency(getWaveFrequency() * (1.0f + ((Random.Default.nextFloat() - 0.5f) * 0.1f)));
    }

    private final void updateDirectionFromWind() {
        float windSpeed = getContext().getWindSpeed();
        float windStrength = Math.abs(windSpeed);
        // Near-zero wind keeps the current direction and vx, so a calm does not flip the actor
        // every context change.
        if (((double) windStrength) > 1.0E-6d) {
            // Negative wind selects direction 1 and positive wind selects direction 2;
            // getDirectionSign then turns this into the sign of vx.
            setDirection(windSpeed < 0.0f ? 1 : 2);
            // Speed grows with the square of the wind. Wind 5 gives 1 + 25 × 0.02 = 1.5 times the
            // base speed magnitude.
            this.vx = Math.abs(getBaseSpeed()) * (1.0f + (windStrength * windStrength * 0.02f)) * ((float) getDirectionSign());
        }
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        updateDirectionFromWind();
    }

    @Override
    protected void onContextChange(DeltaEvent event) {
        updateDirectionFromWind();
    }

    @Override
    public void moveToEdge(boolean fromEdge) {
        float windSpeed = getContext().getWindSpeed();
        float windStrength = Math.abs(windSpeed);
        // A mid-screen spawn or calm air uses the inherited placement; only edge entries in wind
        // choose the upwind edge.
        if (!fromEdge || ((double) windStrength) <= 1.0E-6d) {
            super.moveToEdge(fromEdge);
        } else {
            setDirection(windSpeed < 0.0f ? 1 : 2);
            // Direction 2 starts at screen x 0 and shifts world x left by half the width, so the
            // actor starts outside the view.
            if (getDirection() == 2) {
                setScreenX(0.0f);
                setWorldX(getWorldX() - (getWidth() / 2));
                return;
            }
            // The other direction starts at the right screen edge, pushed half a width further
            // right.
            setScreenX((float) this.landscapeView.getWidth());
            setWorldX(getWorldX() + (getWidth() / 2));
        }
    }

    public static final class WindHelper {
        private WindHelper() {
        }

        public final float adjustForWind(LandscapeContext landscapeContext, float value) {
            float windSpeed = landscapeContext.getWindSpeed();
            // Divides by 1 + 3 × the normalized absolute wind. A normalized 0.5 turns 10 into 10 /
            // 2.5 = 4; no wind returns the value unchanged.
            return value / (1.0f + (WaterLayer.Companion.normalizeWindSpeed(Math.abs(windSpeed)) * 3.0f));
        }

        public WindHelper(DefaultConstructorMarker marker) {
            this();
        }
    }
}
