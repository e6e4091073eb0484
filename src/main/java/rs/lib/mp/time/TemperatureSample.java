package rs.lib.mp.time;

/**
 * A temperature in Celsius at a time (ms).
 */
public final class TemperatureSample {
    public final long time;
    public final float temperature;

    public TemperatureSample(long time, float temperature) {
        this.time = time;
        this.temperature = temperature;
    }

    @Override
    public String toString() {
        return this.temperature + " at " + this.time;
    }
}
