package yo.lib.mp.model.location.weather;

/**
 * The weather part of a location change: which weather ("current", "forecast") got a new record.
 */
public final class WeatherOptions {
    public boolean current;
    public boolean forecast;

    /**
     * Marks the weather of the request id as changed.
     */
    public final void add(String requestId) {
        if ("current".equals(requestId)) {
            this.current = true;
        } else {
            this.forecast = true;
        }
    }

    @Override
    public String toString() {
        return "current=" + this.current + ", forecast=" + this.forecast;
    }
}
