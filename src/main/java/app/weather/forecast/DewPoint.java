package app.weather.forecast;

import app.weather.entity.FloatEntity;

/**
 * Dew point in Celsius worked out from temperature and relative humidity (Magnus formula). The value
 * is computed lazily; markPending drops the cached result.
 */
public final class DewPoint {
    private final FloatEntity temperature;
    private final FloatEntity humidity;
    private boolean pending = true;
    private float value = Float.NaN;

    public DewPoint(FloatEntity temperature, FloatEntity humidity) {
        this.temperature = temperature;
        this.humidity = humidity;
    }

    public final void markPending() {
        this.pending = true;
    }

    /**
     * NaN when temperature or humidity is missing or humidity is not above 0.
     */
    public final float getValue() {
        if (this.pending) {
            this.pending = false;
            float t = this.temperature.getValue();
            float h = this.humidity.getValue();
            if (Float.isNaN(t) || Float.isNaN(h) || h <= 0.0f) {
                this.value = Float.NaN;
            } else {
                double gamma = Math.log(h / 100.0d) + (17.62d * t) / (243.12d + t);
                this.value = (float) ((243.12d * gamma) / (17.62d - gamma));
            }
        }
        return this.value;
    }

    public final boolean isProvided() {
        return !Float.isNaN(getValue());
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
