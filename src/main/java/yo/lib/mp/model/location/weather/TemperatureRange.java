package yo.lib.mp.model.location.weather;

import rs.lib.mp.time.TemperatureSample;

/**
 * Lowest and highest temperature samples over a period; null ends mean no sample yet.
 */
public final class TemperatureRange {
    public TemperatureSample min;
    public TemperatureSample max;

    public TemperatureRange(TemperatureSample min, TemperatureSample max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Takes a sample; NaN temperatures are skipped.
     */
    public final void add(long time, float temperature) {
        if (Float.isNaN(temperature)) {
            return;
        }
        if (this.min == null || temperature < this.min.temperature) {
            this.min = new TemperatureSample(time, temperature);
        }
        if (this.max == null || temperature > this.max.temperature) {
            this.max = new TemperatureSample(time, temperature);
        }
    }

    /**
     * Moves the sample times by the offset in hours (GMT to local time).
     */
    public final void applyTimeOffset(float offsetHours) {
        long offsetMs = (long) (offsetHours * 3600000.0f);
        if (this.min != null) {
            this.min = new TemperatureSample(this.min.time + offsetMs, this.min.temperature);
        }
        if (this.max != null) {
            this.max = new TemperatureSample(this.max.time + offsetMs, this.max.temperature);
        }
    }

    @Override
    public String toString() {
        return "min=" + this.min + ", max=" + this.max;
    }
}
