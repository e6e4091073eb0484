/*
 * Default actor for boat presets that are neither speedboats nor yachts. A frame index below 100
 * gives a touchable, swaying motion type 3; any other index gives motion type 4 with touch off.
 * Speed follows the wind on each context change.
 */
package app.landscape.ocean;

import kotlin.random.Random;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.strings.MathUtil;

public final class SmallOceanCreature extends OceanLifeActor {
    public SmallOceanCreature(OceanLife oceanLife, String symbolName, OceanLifeActor.Companion.SpawnInfo spawnInfo) {
        super(oceanLife, symbolName, spawnInfo);
        if (spawnInfo.getFrameIndex() < 100) {
            setMotionType(3);
            setTouchEnabled(true);
            // Same clamp as DuckLife, sort index divided by 14 limited to 1..1.6, but with four
            // times the sway (0.2 against 0.05) and more rotation.
            float scale = MathUtil.INSTANCE.clamp((((float) spawnInfo.getSortIndex()) / 14.0f) * 1.0f, 1.0f, 1.6f);
            setSwayAmplitude(0.2f / (scale * scale));
            setRotationFactor(0.7f / (scale * scale));
            setWaveFrequency(0.003f / scale);
            setWaveFrequency(getWaveFrequency() * (1.0f + ((Random.Default.nextFloat() - 0.5f) * 0.1f)));
            return;
        }
        setMotionType(4);
        setTouchEnabled(false);
    }

    @Override
    protected void onContextChange(DeltaEvent event) {
        float windSpeed = getContext().getWindSpeed() * 3.6f;
        // Wind adds to the base speed rather than setting direction. Wind 2 becomes 7.2, and vx =
        // base + 7.2 × 1.5 × 0.2 = base + 2.16; negative wind slows the actor or reverses it.
        this.vx = getBaseSpeed() + ((windSpeed * 1.5f) * 0.2f);
    }
}
