package yo.widget.clock.model;

import yo.widget.clock.layout.ClockViewParams;

/**
 * What the clock widget shows, as worked out by ClockViewModel: the time zone of the clocks, the
 * date pattern, the next alarm and where the location name goes.
 */
public class ClockViewData {
    public String timeZone;
    public boolean ampmVisible;
    public CharSequence dateFormat;
    public boolean alarmVisible;
    public String alarmTime;
    /**
     * The location name goes under the clock (not beside the weather).
     */
    public boolean locationBelow;
    public final Layout layout = new Layout();

    public static class Layout {
        public ClockViewParams clockParams = new ClockViewParams();
        public ClockViewParams ampmParams = new ClockViewParams();
    }
}
