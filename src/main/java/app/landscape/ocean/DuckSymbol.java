/*
 * Configures a duck ocean actor with a fixed motion type and sound, then with sway, rotation and
 * wave frequency that shrink as the spawn sort index grows.
 */
package app.landscape.ocean;

import kotlin.random.Random;

public final class DuckSymbol extends OceanLifeActor {
    public DuckSymbol(OceanLife oceanLife, String symbolName, OceanLifeActor.Companion.SpawnInfo info) {
        super(oceanLife, symbolName, info);
        setMotionType(2);
        setSoundName("yolib/duck-08");
        // Sort indices below 10 clamp to a factor of 1; index 20 gives factor 2, so sway is 0.3 /
        // 4 = 0.075 and rotation is 0.65 / 4 = 0.1625.
        float sizeFactor = Math.max(info.getSortIndex() / 10.0F, 1.0F);
        float sizeFactorSquared = sizeFactor * sizeFactor;
        setSwayAmplitude(0.3F / sizeFactorSquared);
        setRotationFactor(0.65F / sizeFactorSquared);
        setWaveFrequency(0.005F / sizeFactor);
        // up to 5% random variation of the wave frequency
        setWaveFrequency(getWaveFrequency() * (1.0F + (Random.Default.nextFloat() - 0.5F) * 0.1F));
    }
}
