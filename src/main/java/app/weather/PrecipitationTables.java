/*
 * Static lookup tables keyed by intensity name (light, regular, heavy and unknown) that give a
 * PrecipitationFactor and a scale for each. The unknown key gets exactly the values of regular, so
 * an unknown intensity is handled as regular.
 */
package app.weather;

import java.util.HashMap;

public final class PrecipitationTables {
    public static final PrecipitationTables INSTANCE = new PrecipitationTables();

    public static final HashMap<String, PrecipitationFactor> factors;
    public static final HashMap<String, Float> scales;

    static {
        factors = new HashMap();
        scales = new HashMap();
        factors.put("light", new PrecipitationFactor(0.07F, 0.8F));
        PrecipitationFactor medium = new PrecipitationFactor(0.3F, 0.7F);
        factors.put("regular", medium);
        // This is the same object as the regular entry, so changing its public fields through
        // either key changes both.
        factors.put("unknown", medium);
        // The int 1 widens to a scale of 1.0f.
        factors.put("heavy", new PrecipitationFactor(1, 0.6F));
        scales.put("light", 0.1F);
        Float mediumScale = 0.5F;
        scales.put("regular", mediumScale);
        scales.put("unknown", mediumScale);
        scales.put("heavy", 1.0F);
    }

    private PrecipitationTables() {
    }
    public static final class PrecipitationFactor {
        public float scale;
        public float offset;

        public PrecipitationFactor(float scale, float offset) {
            this.scale = scale;
            this.offset = offset;
        }
    }
}
