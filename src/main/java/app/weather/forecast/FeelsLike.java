package app.weather.forecast;

import app.weather.entity.FloatEntity;

/**
 * Feels-like temperature in Celsius. The provider's value wins; without it the value is worked out
 * from temperature, humidity and wind: wind chill at 10C and below with wind over 4.8 km/h, heat
 * index at 27C and above, otherwise the temperature itself. Wind speed is in m/s.
 */
public final class FeelsLike {
    private final FloatEntity temperature;
    private final FloatEntity humidity;
    private final Wind wind;
    private final FloatEntity value = new FloatEntity();
    private boolean pending = true;
    private float computed = Float.NaN;

    public FeelsLike(FloatEntity temperature, FloatEntity humidity, Wind wind) {
        this.temperature = temperature;
        this.humidity = humidity;
        this.wind = wind;
    }

    /**
     * The entity that holds the provider's own value.
     */
    public final FloatEntity valueEntity() {
        return this.value;
    }

    public final void markPending() {
        this.pending = true;
    }

    public final void reset() {
        this.value.reset();
        markPending();
    }

    public final void copyFrom(FeelsLike other) {
        this.value.copyFrom(other.value);
        markPending();
    }

    public final float getValue() {
        if (this.value.isProvided()) {
            return this.value.getValue();
        }
        if (this.pending) {
            this.pending = false;
            this.computed = compute();
        }
        return this.computed;
    }

    public final boolean isProvided() {
        return !Float.isNaN(getValue());
    }

    private float compute() {
        float t = this.temperature.getValue();
        if (Float.isNaN(t)) {
            return Float.NaN;
        }
        float windMs = this.wind.speed.getValue();
        float windKmh = Float.isNaN(windMs) ? 0.0f : windMs * 3.6f;
        if (t <= 10.0f && windKmh > 4.8f) {
            double v = Math.pow(windKmh, 0.16d);
            return (float) (13.12d + 0.6215d * t - 11.37d * v + 0.3965d * t * v);
        }
        float h = this.humidity.getValue();
        if (t >= 27.0f && !Float.isNaN(h)) {
            double tf = t * 9.0d / 5.0d + 32.0d;
            double hi = -42.379d + 2.04901523d * tf + 10.14333127d * h - 0.22475541d * tf * h
                    - 0.00683783d * tf * tf - 0.05481717d * h * h + 0.00122874d * tf * tf * h
                    + 0.00085282d * tf * h * h - 0.00000199d * tf * tf * h * h;
            return (float) ((hi - 32.0d) * 5.0d / 9.0d);
        }
        return t;
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
