package app.weather;

import java.util.HashMap;

public final class PrecipitationTables {
    public static final PrecipitationTables INSTANCE = new PrecipitationTables();

    /**
     * Keyed by intensity; "unknown" uses the same values as "regular", and for factors it is the
     * very same object.
     */
    public static final HashMap<String, PrecipitationFactor> factors;
    public static final HashMap<String, Float> scales;

    static {
        factors = new HashMap();
        scales = new HashMap();
        factors.put("light", new PrecipitationFactor(0.07F, (float)0.8));
        // This one object is stored under two keys, so changing its fields affects both "regular"
        // and "unknown".
        PrecipitationFactor medium = new PrecipitationFactor(0.3F, (float)0.7);
        factors.put("regular", medium);
        factors.put("unknown", medium);
        factors.put("heavy", new PrecipitationFactor(1, (float)0.6));
        scales.put("light", (float)0.1);
        Float f = (float)0.5;
        scales.put("regular", f);
        scales.put("unknown", f);
        scales.put("heavy", (float)1);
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
