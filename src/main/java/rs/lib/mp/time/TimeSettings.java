package rs.lib.mp.time;

/**
 * Clock settings kept by the host: the time the clock is fixed at (GMT ms, 0 for the device
 * clock). Applied with Clock.setTimeSettings.
 */
public final class TimeSettings {
    public long fixedTime;

    public TimeSettings(long fixedTime) {
        this.fixedTime = fixedTime;
    }
}
