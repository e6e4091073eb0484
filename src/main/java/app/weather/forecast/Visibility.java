/*
 * Combines a provider value with a cached estimate. bindConditions, reset, copyFrom and blendFrom
 * each call markPending, so the estimate is worked out again on the next getMeters. Changes made
 * inside the bound Conditions object need an explicit markPending.
 */
package app.weather.forecast;

/**
 * Visibility: the provider's value (km) when given, otherwise estimated from the bound sky
 * conditions (fog, mist, precipitation). getMeters gives it in meters.
 */
public final class Visibility {
    public static final float DEFAULT_METERS = 10000.0f;

    public VisibilityEntity value = new VisibilityEntity();
    private Conditions conditions;
    private boolean pending = true;
    private float estimate = Float.NaN;

    public final void bindConditions(Conditions conditions) {
        this.conditions = conditions;
        markPending();
    }

    public final void markPending() {
        this.pending = true;
    }

    public final void reset() {
        this.value.reset();
        markPending();
    }

    public final boolean isProvided() {
        return this.value.isProvided();
    }

    public final void copyFrom(Visibility other) {
        this.value.copyFrom(other.value);
        markPending();
    }

    /**
     * Blends the provider value toward the other visibility, see FloatEntity.blendFrom.
     */
    public final void blendFrom(Visibility other, float t) {
        this.value.blendFrom(other.value, t);
        markPending();
    }

    public final float getMeters() {
        if (this.value.isProvided()) {
            // Converts the provider's km to meters, e.g. 10 km gives 10000. The result is not
            // cached, so a provided value takes effect at once.
            return this.value.getValue() * 1000.0f;
        }
        if (this.pending) {
            this.pending = false;
            this.estimate = estimate();
        }
        return this.estimate;
    }

    private float estimate() {
        Conditions sky = this.conditions;
        if (sky == null) {
            return DEFAULT_METERS;
        }
        String mist = sky.mist.value;
        // Checks run from the strongest reduction down: fog gives 500 m, any other mist label 2000
        // m, then precipitation, e.g. heavy snow 1000 m and light rain 7000 m.
        if ("fog".equals(mist)) {
            return 500.0f;
        }
        if (mist != null) {
            return 2000.0f;
        }
        PrecipitationData p = sky.precipitation;
        if (p.hasData()) {
            if ("heavy".equals(p.intensity)) {
                return p.isSnow() ? 1000.0f : 3000.0f;
            }
            return p.isSnow() ? 4000.0f : 7000.0f;
        }
        return DEFAULT_METERS;
    }

    @Override
    public String toString() {
        return String.valueOf(getMeters());
    }
}
