package app.weather;

/**
 * One forecast interval: the weather from startTime until finishTime (the next interval's start).
 * Intervals of a record are chained through next.
 */
public final class ForecastInterval {
    private long startTime;
    private long finishTime;
    private final Weather weather = new Weather();
    public ForecastInterval next;
    public String requestId;
    public long updateTimeMillis;

    public final long getStartTime() {
        return this.startTime;
    }

    public final void setStartTime(long value) {
        this.startTime = value;
    }

    public final long getStart() {
        return this.startTime;
    }

    public final long getFinishTime() {
        return this.finishTime;
    }

    public final void setFinishTime(long value) {
        this.finishTime = value;
    }

    public final long getEndTime() {
        return this.finishTime;
    }

    public final Weather getWeather() {
        return this.weather;
    }

    public final Weather weather() {
        return this.weather;
    }

    /**
     * True when time falls in [startTime, finishTime).
     */
    public final boolean contains(long time) {
        return time >= this.startTime && time < this.finishTime;
    }

    @Override
    public String toString() {
        return "start=" + this.startTime + ", finish=" + this.finishTime;
    }
}
